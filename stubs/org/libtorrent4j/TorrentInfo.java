/* Stand-in for libtorrent4j (no native library here): a parsed .torrent file. The info-hash is the
   SHA-1 of the bencoded info dictionary. */
package org.libtorrent4j;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TorrentInfo {
    private static final Bencode BENCODE = new Bencode(true);

    private final byte[] data;
    private final String name;
    private final long pieceLength;
    private final byte[] pieces;
    private final List<String> paths = new ArrayList<>();
    private final List<Long> lengths = new ArrayList<>();
    private final long totalSize;
    private final Sha1Hash infoHash;

    /** Throws on anything that is not a valid .torrent file. */
    @SuppressWarnings("unchecked")
    public TorrentInfo(byte[] data) {
        this.data = data.clone();
        Map<String, Object> info = (Map<String, Object>) BENCODE.decode(data, Type.DICTIONARY).get("info");
        if (info == null) throw new IllegalArgumentException("no info dictionary");
        name = text(info.get("name"));
        pieceLength = ((Number) info.get("piece length")).longValue();
        pieces = bytes(info.get("pieces"));
        Object files = info.get("files");
        if (files == null) {
            paths.add(name);
            lengths.add(((Number) info.get("length")).longValue());
        } else {
            for (Object o : (List<Object>) files) {
                Map<String, Object> f = (Map<String, Object>) o;
                StringBuilder path = new StringBuilder(name);
                for (Object part : (List<Object>) f.get("path")) path.append('/').append(text(part));
                paths.add(path.toString());
                lengths.add(((Number) f.get("length")).longValue());
            }
        }
        totalSize = lengths.stream().mapToLong(Long::longValue).sum();
        if (name.isEmpty() || pieceLength <= 0 || pieces.length % 20 != 0
                || pieces.length / 20 != (totalSize + pieceLength - 1) / pieceLength) {
            throw new IllegalArgumentException("inconsistent info dictionary");
        }
        // The hash is taken over the info dictionary encoded again, whereas libtorrent hashes the
        // info section's bytes as they stand in the file; the two agree only when that section is
        // already in canonical bencoding.
        infoHash = new Sha1Hash(hex(sha1(BENCODE.encode(info))));
    }

    public String name() { return name; }
    public long totalSize() { return totalSize; }
    public long pieceLength() { return pieceLength; }
    public int numPieces() { return pieces.length / 20; }
    public Sha1Hash infoHash() { return infoHash; }
    public byte[] bencode() { return data.clone(); }

    byte[] pieceHash(int index) { return java.util.Arrays.copyOfRange(pieces, index * 20, index * 20 + 20); }
    List<String> paths() { return paths; }
    List<Long> lengths() { return lengths; }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String text(Object o) { return new String(bytes(o), StandardCharsets.UTF_8); }

    private static byte[] bytes(Object o) {
        ByteBuffer b = ((ByteBuffer) o).duplicate();
        byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }
}
