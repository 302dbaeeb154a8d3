/*
 * Holds file entries keyed by path, each with a checksum and a size, plus a timestamp and an
 * effective flag, and optionally links to a parent map to form a chain. Each map's storage type
 * follows from its depth in the chain. computeEffectiveFileMap rebuilds the chain so that each
 * level carries the merged entries of all levels above it. Builder mirrors the chain: fromFileMap
 * recreates one builder per level, root first, and build() turns the builder chain back into maps
 * from the root down.
 */
package de.zalreno.android.tommy.file;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Meta-data about a remote application package.
 */
public final class FileMap implements Serializable {

    private static final long serialVersionUID = 6872380474935803907L;

    private final FileMap mParent;
    private final long mTs;
    private final boolean mEffective;

    private final FileStorageType mType;

    /**
     * Package-visible so that Builder can copy another map's entries directly. This is the very
     * HashMap the builder passed in, not a copy.
     */
    final HashMap<String, FileEntry> mEntries;

    /**
     * The root takes the last FileStorageType constant and each child takes the constant just
     * before its parent's. With three constants, the root gets the third, its child the second and
     * its grandchild the first. A fourth level computes index -1 and throws
     * ArrayIndexOutOfBoundsException.
     */
    FileMap(FileMap parent, long ts, boolean effective, HashMap<String, FileEntry> entries) {
        mParent = parent;
        mTs = ts;
        mEffective = effective;
        final FileStorageType[] types = FileStorageType.values();
        if (parent == null) {
            mType = types[types.length - 1];
        } else {
            mType = types[parent.getType().ordinal() - 1];
        }
        mEntries = entries;
    }

    public FileStorageType getType() {
        return mType;
    }

    public boolean isEffective() {
        return mEffective;
    }

    public synchronized FileMap getParent() {
        return mParent;
    }

    public int getSize() {
        return mEntries.size();
    }

    public Iterable<FileEntry> getEntries() {
        return mEntries.values();
    }

    public Iterable<String> getPaths() {
        return mEntries.keySet();
    }

    public boolean contains(String path) {
        return mEntries.containsKey(path);
    }

    /**
     * A null path is rejected, while an unknown path simply returns null.
     */
    public FileEntry get(String path) {
        if (path == null) {
            throw new IllegalArgumentException("The path is null.");
        }
        return mEntries.get(path);
    }

    public long getTimestamp() {
        return mTs;
    }

    /**
     * A map already flagged effective is returned unchanged, without its parents being examined.
     */
    public FileMap computeEffectiveFileMap() {
        if (mEffective) {
            return this;
        }
        return computeEffectiveFileMapBuilder().build();
    }

    /**
     * Recurses to the root, which starts an effective builder holding the root's entries. Each
     * level then stamps its timestamp on the builder above, creates a child builder that inherits
     * that timestamp, copies the parent builder's merged entries, and adds its own last so they
     * win on equal paths. The result keeps the chain's depth, and every level is effective.
     */
    private Builder computeEffectiveFileMapBuilder() {
        final FileMap parent = getParent();
        if (parent == null) {
            final Builder builder = Builder.newBuilder(true);
            builder.addAllFileEntries(this);
            return builder;
        } else {
            final Builder parentBuilder = parent.computeEffectiveFileMapBuilder();
            // Timestamp of the parent is overwritten by timestamp of the child for the effective
            // file map.
            parentBuilder.setTimestamp(mTs);
            final Builder builder = Builder.newBuilder(parentBuilder);
            builder.addAllFileEntries(parentBuilder);
            builder.addAllFileEntries(this);
            return builder;
        }
    }

    /**
     * Both hashCode and equals recurse through the whole parent chain, so two maps are equal only
     * if all their ancestors are equal as well.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mEffective ? 1231 : 1237);
        result = prime * result + mEntries.hashCode();
        result = prime * result + ((mParent == null) ? 0 : mParent.hashCode());
        result = prime * result + mType.hashCode();
        result = prime * result + (int) (mTs ^ (mTs >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileMap other = (FileMap) obj;
        if (mEffective != other.mEffective) {
            return false;
        }
        if (!mEntries.equals(other.mEntries)) {
            return false;
        }
        if (mParent == null) {
            if (other.mParent != null) {
                return false;
            }
        } else if (!mParent.equals(other.mParent)) {
            return false;
        }
        if (mType != other.mType) {
            return false;
        }
        if (mTs != other.mTs) {
            return false;
        }
        return true;
    }

    public static final class Builder implements Serializable {

        private static final long serialVersionUID = -582205048439677560L;

        private final Builder mParent;
        private final boolean mEffective;
        private final HashMap<String, FileEntry> mEntries;
        private long mTs;

        private final FileStorageType mType;

        public static Builder newBuilder(boolean effective) {
            return new Builder(null, effective);
        }

        /**
         * Walks from the given map up to the root, inserting at the front, so the loop runs root
         * first. The first builder takes the root's effective flag and later ones inherit it.
         * Unlike the effective computation, each builder gets only its own level's entries and
         * timestamp.
         */
        public static Builder fromFileMap(FileMap fileMap) {
            final LinkedList<FileMap> fileMaps = new LinkedList<>();
            do {
                fileMaps.addFirst(fileMap);
                fileMap = fileMap.getParent();
            } while (fileMap != null);
            Builder b = null;
            for (final FileMap map : fileMaps) {
                if (b == null) {
                    b = Builder.newBuilder(map.isEffective());
                } else {
                    b = Builder.newBuilder(b);
                }
                b.addAllFileEntries(map);
                b.setTimestamp(map.getTimestamp());
            }
            return b;
        }

        public static Builder newBuilder(Builder parent) {
            if (parent == null) {
                throw new IllegalArgumentException("The file map builder is null.");
            }
            return new Builder(parent, parent.mEffective);
        }

        private Builder(Builder parent, boolean effective) {
            mParent = parent;
            mEffective = effective;
            mEntries = new HashMap<>();
            // A root starts at timestamp -1. A child copies its parent's timestamp at creation,
            // and later changes to the parent are not carried over.
            mTs = parent == null ? -1 : parent.mTs;
            final FileStorageType[] types = FileStorageType.values();
            if (parent == null) {
                mType = types[types.length - 1];
            } else {
                mType = types[parent.getType().ordinal() - 1];
            }
        }

        /**
         * Builds the parent chain first, creating new parent maps on each call. The entries map is
         * handed over without copying, so later edits through this builder also show in the built
         * map.
         */
        public FileMap build() {
            return new FileMap(mParent == null ? null : mParent.build(), mTs, mEffective, mEntries);
        }

        public FileStorageType getType() {
            return mType;
        }

        public Builder getParent() {
            return mParent;
        }

        public Builder setTimestamp(long ts) {
            mTs = ts;
            return this;
        }

        public long getTimestamp() {
            return mTs;
        }

        public Builder addFileEntry(String path, String checksum, long size) {
            if (path == null) {
                throw new IllegalArgumentException("The path is null.");
            }
            if (checksum == null) {
                throw new IllegalArgumentException("The checksum is null.");
            }
            if (size < 0) {
                throw new IllegalArgumentException("The size is less than 0.");
            }
            return addFileEntry(new FileEntry(path, checksum, size));
        }

        public Builder addFileEntry(FileEntry entry) {
            if (entry == null) {
                throw new IllegalArgumentException("The entry is null.");
            }
            // An entry with an existing path replaces the previous one.
            mEntries.put(entry.getPath(), entry);
            return this;
        }

        public Builder addAllFileEntries(FileMap fileMap) {
            if (fileMap == null) {
                throw new IllegalArgumentException("The file map is null.");
            }
            mEntries.putAll(fileMap.mEntries);
            return this;
        }

        public Builder addAllFileEntries(Builder fileMapBuilder) {
            if (fileMapBuilder == null) {
                throw new IllegalArgumentException("The file map builder is null.");
            }
            // Uses putAll, so the copied entries overwrite any existing entries with the same
            // paths.
            mEntries.putAll(fileMapBuilder.mEntries);
            return this;
        }

        public Builder removeFileEntry(String path) {
            if (path == null) {
                throw new IllegalArgumentException("The path is null.");
            }
            mEntries.remove(path);
            return this;
        }

    }

    /**
     * Equality and hashing use the path, the checksum and the size together.
     */
    public static final class FileEntry implements Serializable {

        private static final long serialVersionUID = 99355454508240294L;

        private final String mPath;
        private final String mMD5;
        private final long mSize;

        FileEntry(String path, String md5, long size) {
            mPath = path;
            mMD5 = md5;
            mSize = size;
        }

        public String getPath() {
            return mPath;
        }

        public String getChecksum() {
            return mMD5;
        }

        public long getSize() {
            return mSize;
        }

        @Override
        public String toString() {
            return "FileEntry [path=" + mPath + ", MD5=" + mMD5 + ", size=" + mSize + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mMD5.hashCode();
            result = prime * result + mPath.hashCode();
            result = prime * result + (int) (mSize ^ (mSize >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FileEntry other = (FileEntry) obj;
            if (!mMD5.equals(other.mMD5)) {
                return false;
            }
            if (!mPath.equals(other.mPath)) {
                return false;
            }
            if (mSize != other.mSize) {
                return false;
            }
            return true;
        }

    }

}
