/*
 * Groups static helpers. The voice-data path runs ensureVoiceData, which compares the trimmed
 * version text bundled as a raw resource with the installed version file and checks REQUIRED_FILES
 * through hasRequiredFiles; only on a mismatch or a missing file does it call extractVoiceData,
 * which clears the target with deleteVoiceData and unpacks the bundled zip. Host handling runs
 * canonicalizeHost, which sends any host containing a colon through parseIpv6 and prints the bytes
 * in compressed form, and otherwise converts the name with IDN and screens its characters. Other
 * helpers locate a system emoji font provider, map a font file and read its metadata table, map
 * protocol names, and copy collections into arrays.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.reecedunn.espeak.CheckVoiceData;
import com.elveren.alert.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import androidx.core.provider.FontRequest;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.flatbuffer.MetadataList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.Protocol;

public abstract class VoiceDataUtils {

    /**
     * Paths relative to the voice data directory; hasRequiredFiles demands that each be a regular
     * file, and one missing entry makes ensureVoiceData re-extract everything.
     */
    public static final String[] REQUIRED_FILES = {
        "version",
        "intonations",
        "phondata",
        "phonindex",
        "phontab",
        "en_dict",
        "zh_dict",
        "voices/zh"
    };

    /**
     * Shared zero-length result that toObjectArray returns for empty collections instead of
     * allocating a new array.
     */
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    public static final byte[] VERSION_015 = new byte[]{48, 49, 53, 0};

    public static final byte[] VERSION_010 = new byte[]{48, 49, 48, 0};

    public static final byte[] VERSION_009 = new byte[]{48, 48, 57, 0};

    public static final byte[] VERSION_005 = new byte[]{48, 48, 53, 0};

    public static final byte[] VERSION_001 = new byte[]{48, 48, 49, 0};

    public static final byte[] VERSION_001_ALT = new byte[]{48, 48, 49, 0};

    public static final byte[] VERSION_002 = new byte[]{48, 48, 50, 0};

    /**
     * Appends the text form of node: null becomes the letters null, CharSequence and Character
     * values are appended directly, and anything else goes through toString.
     */
    public static void appendObject(StringBuilder sb, Object node, kotlin.jvm.functions.Function1 transform) throws IOException {
        if (node == null) {
            sb.append("null");
        } else if (node instanceof CharSequence) {
            sb.append((CharSequence)node);
        } else if (node instanceof Character) {
            sb.append(((Character)node).charValue());
        } else {
            sb.append((CharSequence)node.toString());
        }
    }

    /**
     * Returns null when no system provider answers the emoji font action or its package info
     * cannot be loaded; otherwise builds a loader whose FontRequest names the provider's authority
     * and package and carries its signing certificates.
     */
    public static FontMetadataLoader createEmojiConfig(Context context) {
        PackageManager packageManager = context.getPackageManager();
        androidx.core.util.Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider");
        ProviderInfo providerInfo = null;
        Iterator<ResolveInfo> iterator = packageManager
            .queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .iterator();
        // The loop stops at the first match, so the result order of queryIntentContentProviders
        // decides which system provider wins.
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            ProviderInfo candidate = iterator.next().providerInfo;
            if (candidate != null) {
                ApplicationInfo applicationInfo = candidate.applicationInfo;
                // only providers of system apps are accepted
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    providerInfo = candidate;
                    break;
                }
            }
        }
        FontRequest request = null;
        if (providerInfo != null) {
            try {
                String authority = providerInfo.authority;
                String packageName = providerInfo.packageName;
                Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                ArrayList certificates = new ArrayList();
                for (Signature signature : signatures) {
                    certificates.add(signature.toByteArray());
                }
                // The byte arrays of every signature go into one list, and that list is the single
                // entry of the certificate list FontRequest takes.
                request = new FontRequest(authority, packageName, "emojicompat-emoji-font", Collections.singletonList(certificates));
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
                request = null;
            }
        }
        if (request != null) {
            return new FontMetadataLoader(context, request, new FontRequestEmojiCompatConfig.FontProviderHelper());
        }
        return null;
    }

    /**
     * Parses the IPv6 address between pos and limit, including an optional embedded IPv4 suffix.
     * Returns null if the text is not a valid address.
     */
    public static final InetAddress parseIpv6(String input, int pos, int limit) {
        // address holds the 16 result bytes; addressIndex is the next byte to write,
        // compressionIndex the byte offset where "::" stood, and groupOffset the start of the text
        // of the group being read.
        byte[] address = new byte[16];
        int addressIndex = 0;
        int compressionIndex = -1;
        int groupOffset = -1;

        while (pos < limit) {
            if (addressIndex == address.length) {
                return null;
            }
            int nextPos = pos + 2;

            if (nextPos <= limit && StringsKt.startsWith(input, "::", pos, false)) {
                if (compressionIndex != -1) {
                    return null;
                }
                // Two bytes are reserved before recording the compression point, so "::" always
                // stands for at least one zero group.
                addressIndex += 2;
                compressionIndex = addressIndex;
                // A trailing "::" ends parsing with no group after it; the gap fill below supplies
                // the zeros.
                if (nextPos == limit) {
                    break;
                }
                groupOffset = nextPos;
            } else {
                // After the first group a single ':' separator is required; a '.' instead means
                // the group just read began an embedded IPv4 address, and any other character
                // makes the input invalid.
                if (addressIndex != 0) {
                    if (!StringsKt.startsWith(input, ":", pos, false)) {
                        if (StringsKt.startsWith(input, ".", pos, false)) {
                            // embedded IPv4 address replaces the last group read
                            int dotIndex = addressIndex - 2;
                            int byteIndex = dotIndex;
                            int octetEnd;

                            for (; groupOffset < limit; groupOffset = octetEnd) {
                                if (byteIndex == address.length) {
                                    return null;
                                }

                                // Every octet after the first must be preceded by a dot.
                                if (byteIndex != dotIndex) {
                                    if (input.charAt(groupOffset) != '.') {
                                        return null;
                                    }
                                    ++groupOffset;
                                }

                                int octet = 0;
                                for (octetEnd = groupOffset; octetEnd < limit; ++octetEnd) {
                                    char ch = input.charAt(octetEnd);

                                    if (Intrinsics.compare(ch, 48) < 0 || Intrinsics.compare(ch, 57) > 0) {
                                        break;
                                    }
                                    // A digit after a leading 0 is rejected, so "01" fails while a
                                    // lone "0" is accepted.
                                    if (octet == 0 && groupOffset != octetEnd) {
                                        return null;
                                    }

                                    octet = octet * 10 + ch - 48;
                                    // The cap is checked as digits accumulate, so "256" fails on
                                    // its last digit.
                                    if (octet > 255) {
                                        return null;
                                    }
                                }

                                if (octetEnd - groupOffset == 0) {
                                    return null;
                                }

                                address[byteIndex] = (byte) octet;
                                byteIndex++;
                            }
                            // Exactly four octets must fill the replaced group's two bytes plus
                            // the next two. The loop above only stops at limit, so the IPv4 part
                            // must also end the input; any other outcome falls through to return
                            // null.
                            if (byteIndex == addressIndex + 2) {
                                addressIndex += 2;
                                break;
                            }
                        }
                        return null;
                    }
                    pos++;
                }
                groupOffset = pos;
            }

            int value = 0;
            // Reads hex digits up to the first non-hex character; the length check below allows
            // one to four digits, so "12345" is rejected.
            for (pos = groupOffset; pos < limit; ++pos) {
                int hexDigit = okhttp3.internal.Util.parseHexDigit(input.charAt(pos));

                if (hexDigit == -1) {
                    break;
                }
                value = (value << 4) + hexDigit;
            }

            int hexLength = pos - groupOffset;
            if (hexLength == 0 || hexLength > 4) {
                return null;
            }
            int index = addressIndex + 1;

            // Each 16-bit group is stored big-endian, high byte first.
            address[addressIndex] = (byte) (value >>> 8 & 255);
            addressIndex += 2;

            address[index] = (byte) (value & 255);
        }

        // Fewer than 16 bytes is valid only with "::". The bytes written after the compression
        // point move to the end and the hole is zero-filled; e.g. "1::2" writes bytes 0–1,
        // reserves 2–3 and writes 2 at 4–5, so gapLength is 2, bytes 4–5 move to 14–15, and bytes
        // 4 through 13 are cleared.
        if (addressIndex != address.length) {
            if (compressionIndex == -1) {
                return null;
            }
            int gapLength = addressIndex - compressionIndex;
            System.arraycopy(address, compressionIndex, address, address.length - gapLength, gapLength);
            Arrays.fill(address, compressionIndex, address.length - addressIndex + compressionIndex, (byte) 0);
        }

        try {
            // getByAddress throws UnknownHostException only for an illegal length, and address is
            // always 16 bytes here. For an IPv4-mapped address it returns an Inet4Address, which
            // canonicalizeHost handles.
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns false when a directory cannot be listed or deleted, or when any child reports false.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            // listFiles returns null when a directory cannot be read; that directory is then left
            // in place.
            File[] children = file.listFiles();

            if (children == null) {
                return false;
            }

            boolean allDeleted = true;
            // Every child is attempted even after a failure, and a single false makes the result
            // false.
            for (File child : children) {
                if (!deleteRecursively(child) || !allDeleted) {
                    allDeleted = false;
                }
            }

            // delete is evaluated before allDeleted, so the directory is still attempted when a
            // child failed.
            return file.delete() && allDeleted;
        }

        return file.delete();
    }

    /**
     * Unlike deleteRecursively it reports nothing to the caller: a null or missing root does
     * nothing, entries are tried depth first, and each failure is only logged. listFiles yields
     * null for plain files, so they skip the recursion and are deleted directly.
     */
    public static void deleteVoiceData(File root) {
        if (root == null || !root.exists()) {
            return;
        }

        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteVoiceData(child);
            }
        }

        if (!root.delete()) {
            Log.w("SpeechTts", "cannot delete voice data file: " + root);
        }
    }

    /**
     * Synchronized on the class so two callers cannot clear and extract the same directory at
     * once. Returns true without touching the files when every required file exists and the
     * installed version text equals the bundled one; otherwise it extracts and returns whether the
     * required files exist afterwards.
     */
    public static synchronized boolean ensureVoiceData(Context context) {
        File dataDir = CheckVoiceData.getDataPath(context);
        String bundledVersion;
        try (InputStream in = context.getResources().openRawResource(R.raw.espeakdata_version)) {
            bundledVersion = readString(in);
        } catch (Exception e) {
            Log.e("SpeechTts", "cannot read bundled voice version", e);
            bundledVersion = "";
        }

        File versionFile = new File(dataDir, "version");
        String installedVersion = "";
        if (versionFile.isFile()) {
            try {
                String readVersion;
                try (InputStream in = new FileInputStream(versionFile)) {
                    readVersion = readString(in);
                }
                installedVersion = readVersion;
            } catch (Exception e) {
                Log.e("SpeechTts", "cannot read installed voice version", e);
            }
        }

        boolean versionMatches = bundledVersion.equals(installedVersion);
        boolean needExtract = !hasRequiredFiles(dataDir) || !versionMatches;
        // Short-circuits so extraction runs only when needed; even then a second hasRequiredFiles
        // pass is needed, since the zip may lack a listed file.
        return !needExtract || extractVoiceData(context, dataDir) && hasRequiredFiles(dataDir);
    }

    /**
     * Replaces the target directory with the bundled zip's contents. Returns false if the
     * directory cannot be created or any entry fails, after deleting whatever had been written.
     */
    public static boolean extractVoiceData(Context context, File targetDir) {
        deleteVoiceData(targetDir); //删除历史文件
        // mkdirs also returns false for an existing directory, so isDirectory decides whether this
        // is a real failure.
        if (!targetDir.mkdirs() && !targetDir.isDirectory()) {
            Log.e("SpeechTts", "cannot create voice data directory");
            return false;
        }

        String targetPath;
        try {
            // The canonical form resolves ".." and symbolic links; the absolute path is the
            // fallback when that call fails.
            targetPath = targetDir.getCanonicalPath();
        } catch (Exception e) {
            targetPath = targetDir.getAbsolutePath();
        }
        // The trailing separator makes the later prefix check reject a sibling such as
        // "<target>-old", which shares the text but is not inside the directory.
        targetPath = targetPath + File.separator;
        // Entries under this leading directory are unpacked straight into targetDir.
        String prefix = String.valueOf(new char[]{'e', 's', 'p', 'e', 'a', 'k', '-', 'n', 'g', '-', 'd', 'a', 't', 'a', '/'});
        byte[] buffer = new byte[10240];

        try (InputStream in = new BufferedInputStream(context.getResources().openRawResource(R.raw.espeakdata));
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Backslashes are normalized so archives written with them still map to
                // subdirectories.
                String name = entry.getName().replace('\\', '/');
                if (name.startsWith(prefix)) {
                    name = name.substring(prefix.length());
                }
                // The entry for the prefix directory itself becomes empty and is skipped.
                if (name.isEmpty()) {
                    continue;
                }

                File output = new File(targetDir, name);
                String outputPath;
                try {
                    outputPath = output.getCanonicalPath();
                } catch (Exception e) {
                    outputPath = output.getAbsolutePath();
                }
                // An entry resolving outside the target aborts the whole extraction through the
                // outer catch; e.g. "../x" under target "/a/b/" canonicalizes to "/a/x".
                if (!outputPath.startsWith(targetPath)) {
                    throw new SecurityException("voice data entry outside target: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) {
                        throw new IllegalStateException("cannot create directory: " + output);
                    }
                    continue;
                }

                File parent = output.getParentFile();
                // Parents are created here too because a zip need not list directory entries
                // before the files inside them.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IllegalStateException("cannot create directory: " + parent);
                }

                try (FileOutputStream out = new FileOutputStream(output)) {
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this
                    // copies one file; the buffer is reused for every entry.
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the SecurityException and IllegalStateException thrown above,
            // is logged, and the partial tree is removed so the next ensureVoiceData call extracts
            // again.
            Log.e("SpeechTts", "failed to extract voice data", e);
            deleteVoiceData(targetDir);
            return false;
        }

        return true;
    }

    /**
     * Maps exact, case-sensitive protocol names to okhttp Protocol constants. Any other name is
     * passed, inside a message, to Preconditions.throwIoExceptionMessage; null is returned only if
     * that call comes back.
     */
    public static Protocol parseProtocol(String protocol) {
        if (protocol.equals("http/1.0")) {
            return Protocol.HTTP_1_0;
        } else if (protocol.equals("http/1.1")) {
            return Protocol.HTTP_1_1;
        } else if (protocol.equals("h2_prior_knowledge")) {
            return Protocol.H2_PRIOR_KNOWLEDGE;
        } else if (protocol.equals("h2")) {
            return Protocol.HTTP_2;
        } else if (protocol.equals("spdy/3.1")) {
            return Protocol.SPDY_3;
        } else if (protocol.equals("quic")) {
            return Protocol.QUIC;
        } else {
            Preconditions.throwIoExceptionMessage("Unexpected protocol: " + protocol);
            return null;
        }
    }

    /**
     * Stops at the first missing path and logs only that one; a directory at a listed path counts
     * as missing.
     */
    public static boolean hasRequiredFiles(File dataDir) {
        for (String required : REQUIRED_FILES) {
            if (!new File(dataDir, required).isFile()) {
                Log.e("SpeechTts", "missing voice resource: " + required);
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the whole content read-only from offset 0. The mapping stays valid after
     * try-with-resources closes the stream and descriptor, because a FileChannel mapping does not
     * depend on its channel. A null descriptor or any IOException gives null.
     */
    public static MappedByteBuffer mapUriToBuffer(Context context, Uri uri) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r", null)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = fis.getChannel();
                long declaredLength = channel.size();
                long declaredStart = 0L;
                return channel.map(FileChannel.MapMode.READ_ONLY, declaredStart, declaredLength);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Walks a big-endian table directory to the metadata table record, then through that table's
     * entry list to the first entry with either accepted tag, and returns a MetadataList rooted
     * there. A table count above 100, or a missing record or entry, goes to
     * Preconditions.throwIoExceptionMessage.
     */
    public static MetadataList readMetadataTable(MappedByteBuffer metadataBuffer) {
        // duplicate gives its own position and byte order, so the caller's buffer is neither moved
        // nor switched to little-endian below.
        ByteBuffer buffer = metadataBuffer.duplicate();
        buffer.order(ByteOrder.BIG_ENDIAN);

        ((Buffer) buffer).position(buffer.position() + 4);
        // After a 4-byte header field is skipped, the table count is read as an unsigned 16-bit
        // value.
        int metadataMapSize = buffer.getShort() & 0xFFFF;
        if (metadataMapSize > 100) {
            Preconditions.throwIoExceptionMessage("Cannot read metadata.");
            return null;
        }

        ((Buffer) buffer).position(buffer.position() + 6);
        // Six more header bytes are skipped before the 16-byte records, each read as tag, skipped
        // field, offset, skipped field; -1 marks not found, and unsigned offsets held in a long
        // cannot collide with it.
        long dataOffset = -1L;

        for (int i = 0; i < metadataMapSize; i++) {
            int tag = buffer.getInt();
            ((Buffer) buffer).position(buffer.position() + 4);
            long data = buffer.getInt() & 0xFFFFFFFFL;
            ((Buffer) buffer).position(buffer.position() + 4);
            // 'meta' table
            if (1835365473 == tag) {
                dataOffset = data;
                break;
            }
        }

        if (dataOffset == -1L) {
            Preconditions.throwIoExceptionMessage("Cannot read metadata.");
            return null;
        }

        ((Buffer) buffer).position((int) (buffer.position() + (dataOffset - (long) buffer.position())));
        ((Buffer) buffer).position(buffer.position() + 12);
        // The position has just been set to dataOffset (the expression reduces to it) and 12 bytes
        // skipped; the unsigned entry count follows, then 12-byte entries of tag, offset and
        // length.
        long dataMapSize = buffer.getInt() & 0xFFFFFFFFL;
        for (int i = 0; i < dataMapSize; i++) {
            int tag = buffer.getInt();
            long offset = buffer.getInt() & 0xFFFFFFFFL;
            int length = buffer.getInt();
            // 'Emji' or 'emji' entry
            if (1164798569 == tag || 1701669481 == tag) {
                ((Buffer) buffer).position((int) (dataOffset + offset));
                // Entry offsets are relative to the table start. The data from here on is
                // little-endian, and its first int is the root offset relative to its own
                // position, so tableOffset is the absolute root position.
                MetadataList table = new MetadataList();
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int tableOffset = buffer.position() + buffer.getInt(buffer.position());
                // Sets the table's buffer and position and reads its vtable start and size.
                table.__assign(tableOffset, buffer);
                return table;
            }
        }

        // Reached when no entry has an accepted tag.
        Preconditions.throwIoExceptionMessage("Cannot read metadata.");
        return null;
    }

    /**
     * Reads to the end of the stream without closing it and decodes UTF-8; trim drops surrounding
     * whitespace such as a trailing newline, so version texts compare by content alone.
     */
    public static String readString(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[128];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8").trim();
    }
    /**
     * Copies into a new Object array sized from size(), but trusts the iterator if the count
     * differs: fewer elements give a trimmed copy, more grow the array by about half each time.
     * E.g. size 4 with a fifth element: newSize = (4*3+1)>>>1 = 6, and the final copy trims to 5.
     */
    public static final Object[] toObjectArray(Collection collection) {
        int size = collection.size();
        // An empty size or an empty iterator both return the shared EMPTY_OBJECTS.
        if (size == 0) {
            return EMPTY_OBJECTS;
        } else {
            Iterator iterator = collection.iterator();
            if (!iterator.hasNext()) {
                return EMPTY_OBJECTS;
            } else {
                Object[] elements = new Object[size];
                int index = 0;

                while (true) {
                    int nextIndex = index + 1;
                    elements[index] = iterator.next();
                    if (nextIndex >= elements.length) {
                        if (!iterator.hasNext()) {
                            return elements;
                        }

                        // If the computed size does not exceed the current one, the multiplication
                        // wrapped; the size is then clamped to 2147483645, and OutOfMemoryError is
                        // thrown once nextIndex has reached that.
                        int newSize = nextIndex * 3 + 1 >>> 1 & 2147483647;
                        if (newSize <= nextIndex) {
                            if (nextIndex >= 2147483645) {
                                throw new OutOfMemoryError();
                            }

                            newSize = 2147483645;
                        }

                        elements = Arrays.copyOf(elements, newSize);
                    } else if (!iterator.hasNext()) {
                        return Arrays.copyOf(elements, nextIndex);
                    }

                    index = nextIndex;
                }
            }
        }
    }

    /**
     * Follows the Collection.toArray(T[]) contract: the given array is filled when large enough,
     * otherwise a new array of its component type is created by reflection. An empty collection
     * returns array itself, with slot 0 nulled if it exists.
     */
    public static final Object[] toTypedArray(Collection collection, Object[] array) {
        int size = collection.size();
        if (size == 0) {
            if (array.length > 0) {
                array[0] = null;
            }

            return array;
        } else {
            Iterator iterator = collection.iterator();
            if (!iterator.hasNext()) {
                if (array.length > 0) {
                    array[0] = null;
                }

                return array;
            } else {
                Object[] elements = array;
                if (size > array.length) {
                    elements = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                }

                int index = 0;

                while (true) {
                    int nextIndex = index + 1;
                    elements[index] = iterator.next();
                    if (nextIndex >= elements.length) {
                        if (!iterator.hasNext()) {
                            return elements;
                        }

                        int newSize = nextIndex * 3 + 1 >>> 1 & 2147483647;
                        if (newSize <= nextIndex) {
                            if (nextIndex >= 2147483645) {
                                throw new OutOfMemoryError();
                            }

                            newSize = 2147483645;
                        }

                        // Growth matches toObjectArray; once it happens the caller's array is no
                        // longer used.
                        elements = Arrays.copyOf(elements, newSize);
                    } else if (!iterator.hasNext()) {
                        // When the caller's array had room, the slot after the last element is
                        // nulled and the array itself returned; e.g. three elements into a
                        // length-5 array leave index 3 null and index 4 untouched.
                        if (elements == array) {
                            array[nextIndex] = null;
                            return array;
                        }

                        return Arrays.copyOf(elements, nextIndex);
                    }

                    index = nextIndex;
                }
            }
        }
    }
    /**
     * Returns a canonical form of host, or null if it is invalid. Text containing a colon is
     * parsed as IPv6, with or without square brackets, and printed without brackets; other text
     * goes through IDN.toASCII, US-locale lowercasing and a character check.
     */
    public static final String canonicalizeHost(String host) {
        if (StringsKt.contains(host, ":", false)) {
            InetAddress inetAddress;
            if (StringsKt.startsWith(host, "[", false) && host.endsWith("]")) {
                inetAddress = parseIpv6(host, 1, host.length() - 1);
            } else {
                inetAddress = parseIpv6(host, 0, host.length());
            }

            if (inetAddress == null) {
                return null;
            } else {
                byte[] address = inetAddress.getAddress();
                if (address.length == 16) {
                    // find the longest run of zero groups to compress with "::"
                    int longestRunOffset = -1;
                    int longestRunLength = 0;
                    int runEnd;

                    // Advancing to runEnd + 2 skips the run and the non-zero group that ended it.
                    for (int i = 0; i < address.length; i = runEnd + 2) {
                        for (runEnd = i; runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0; runEnd += 2) {
                        }

                        int currentRunLength = runEnd - i;
                        // Only runs of at least two zero groups (4 bytes) qualify, and strict >
                        // keeps the first of equal runs; e.g. 2001:db8:0:0:1:0:0:1 becomes
                        // 2001:db8::1:0:0:1.
                        if (currentRunLength > longestRunLength && currentRunLength >= 4) {
                            longestRunOffset = i;
                            longestRunLength = currentRunLength;
                        }
                    }
                    okio.Buffer result = new okio.Buffer();
                    int i = 0;

                    while (i < address.length) {
                        // This ':' plus the leading ':' of the next group forms "::"; a run ending
                        // at byte 16 has no next group, so a second ':' is written.
                        if (i == longestRunOffset) {
                            result.writeByte(58);
                            i += longestRunLength;
                            if (i == 16) {
                                result.writeByte(58);
                            }
                        } else {
                            if (i > 0) {
                                result.writeByte(58);
                            }

                            byte high = address[i];
                            // Each group is printed as hex without leading zeros.
                            result.writeHexadecimalUnsignedLong((high & 255) << 8 | address[i + 1] & 255);
                            i += 2;
                        }
                    }
                    return result.readUtf8();
                } else if (address.length != 4) {
                    throw new AssertionError("Invalid IPv6 address: '" + host + "'");
                } else {
                    return inetAddress.getHostAddress();
                }

            }
        } else {
            try {
                // IDN.toASCII throws IllegalArgumentException for names it cannot convert; the
                // catch below turns that into null.
                String ascii = IDN.toASCII(host);
                host = ascii.toLowerCase(Locale.US);
                // An empty result falls through to the final return null.
                if (host.length() != 0) {
                    int index = 0;

                    for (int length = host.length(); index < length; ++index){
                        char ch = host.charAt(index);
                        // Control characters, DEL and anything above it, and any of the listed
                        // delimiter characters reject the whole host.
                        if (Intrinsics.compare(ch, 31) > 0
                                && Intrinsics.compare(ch, 127) < 0
                                && StringsKt.indexOf(" #%/:?@[\\]", ch, 0, false) == -1) {
                            continue;
                        }
                        return null;
                    }
                    return host;
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
            return null;
        }
    }

    /**
     * Throws any Throwable without declaring a checked exception: the cast to T is unchecked and
     * erased, so the original exception propagates. The RuntimeException return type only lets
     * callers write throw sneakyThrow(e); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
