/*
 * Holds an update's version code, version name and download URL, with equality, hashing and text
 * built from all three fields.
 */
package unnamed;

public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String downloadUrl;

    public UpdateInfo(int versionCode, String versionName, String downloadUrl) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo other = (UpdateInfo) o;
        // versionName and downloadUrl are dereferenced, so equals and hashCode need both to be
        // non-null.
        return versionCode == other.versionCode
                && versionName.equals(other.versionName)
                && downloadUrl.equals(other.downloadUrl);
    }

    @Override
    public final int hashCode() {
        // Combines the fields with factor 31. Code 1, name "a" and URL "b" give (1*31 + 97)*31 +
        // 98 = 4066.
        return (Integer.hashCode(versionCode) * 31 + versionName.hashCode()) * 31 + downloadUrl.hashCode();
    }

    @Override
    public final String toString() {
        return "UpdateInfo(versionCode=" + versionCode + ", versionName=" + versionName
                + ", downloadUrl=" + downloadUrl + ")";
    }
}
