CREATE TABLE tbl_file (
    path TEXT NOT NULL PRIMARY KEY,
    parent_dir TEXT NOT NULL,
    compressed INTEGER NOT NULL,
    size INTEGER NOT NULL,
    data BLOB
);
CREATE INDEX idx_file_parent_dir ON tbl_file (parent_dir);
CREATE TABLE tbl_dir (
    path TEXT NOT NULL PRIMARY KEY,
    parent_dir TEXT NOT NULL
);
CREATE INDEX idx_dir_parent_dir ON tbl_dir (parent_dir);
