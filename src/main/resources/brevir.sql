CREATE SCHEMA brevir;
CREATE TABLE brevir.kl (kod text PRIMARY KEY, pilid text, spcid text);
CREATE TABLE brevir.manifest (property text PRIMARY KEY, value text);
CREATE TABLE brevir.letak (letakid text PRIMARY KEY, data bytea, originallength integer);
