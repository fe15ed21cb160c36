CREATE TABLE notebooks (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    date_added INTEGER,
    date_modified INTEGER,
    default_notebook INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE devices (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL DEFAULT 'My Sync',
    address TEXT NOT NULL,
    auto_download INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE pages (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    _display_name TEXT,
    title TEXT,
    date_added INTEGER,
    date_modified INTEGER,
    notebook_id INTEGER REFERENCES notebooks (_id),
    device_id INTEGER REFERENCES devices (_id),
    _data TEXT,
    thumbnail BLOB,
    mime_type TEXT DEFAULT 'application/pdf',
    _size INTEGER,
    cloud INTEGER NOT NULL DEFAULT 0,
    synchronization_key TEXT
);
