CREATE TABLE note (id INTEGER PRIMARY KEY, title TEXT NOT NULL);
INSERT INTO note (id, title) VALUES (1, 'from assets')
