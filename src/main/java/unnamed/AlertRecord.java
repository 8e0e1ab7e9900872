package unnamed;

import java.time.Instant;
import java.util.List;

public final class AlertRecord {

    public final String recordId;

    public final String groupName;

    public final String preview;

    public final String senderName;

    public final String senderPhone;

    public final List matchedKeywords;

    public final Instant createdAt;

    public final boolean read;

    public final boolean favorite;

    public AlertRecord(String recordId, String groupName, String preview,
                       List matchedKeywords, Instant createdAt, boolean read, boolean favorite,
                       String senderName, String senderPhone) {
        this.recordId = recordId;
        this.groupName = groupName;
        this.preview = preview;
        this.matchedKeywords = matchedKeywords;
        this.createdAt = createdAt;
        this.read = read;
        this.favorite = favorite;
        this.senderName = senderName;
        this.senderPhone = senderPhone;
    }

    @Override
    public final String toString() {
        // Includes the sender fields even though equality ignores them.
        return "AlertRecord(id=" + this.recordId + ", groupName=" + this.groupName + ", preview=" + this.preview + ", senderName=" + this.senderName + ", senderPhone=" + this.senderPhone + ", matchedKeywords=" + this.matchedKeywords + ", createdAt=" + this.createdAt + ", read=" + this.read + ", favorite=" + this.favorite + ")";
    }

    /**
     * senderName and senderPhone are left out here and in equals, so records differing only in
     * sender are equal and hash alike.
     */
    @Override
    public final int hashCode() {
        // Every hashed field except the booleans must be non-null or this throws.
        int result = this.recordId.hashCode();
        result = result * 31 + this.groupName.hashCode();
        result = result * 31 + this.preview.hashCode();
        result = result * 31 + this.matchedKeywords.hashCode();
        result = result * 31 + this.createdAt.hashCode();
        result = result * 31 + Boolean.hashCode(this.read);
        return result * 31 + Boolean.hashCode(this.favorite);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AlertRecord) {
                AlertRecord other = (AlertRecord) obj;
                if (this.recordId.equals(other.recordId)) {
                    if (this.groupName.equals(other.groupName)) {
                        if (this.preview.equals(other.preview)) {
                            if (this.matchedKeywords.equals(other.matchedKeywords)) {
                                if (this.createdAt.equals(other.createdAt)) {
                                    if (this.read == other.read) {
                                        return this.favorite == other.favorite;
                                    }
                                    return false;
                                }
                                return false;
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
