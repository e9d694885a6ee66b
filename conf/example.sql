-- The example database of conf/config.xml: an H2 in-memory database ("example") that the data
-- source providers open with INIT=RUNSCRIPT, so this script runs on every new connection: it fills
-- the table only while it is empty, so that updates last as long as the server.
CREATE TABLE IF NOT EXISTS PERSON (
  ID INT PRIMARY KEY,
  NAME VARCHAR(40),
  DEPT VARCHAR(20),
  SALARY DECIMAL(10,2),
  PHOTO VARBINARY(16)
);
INSERT INTO PERSON SELECT * FROM (VALUES
  (1, 'Kim', 'sales', 3200.50, X'FFD8FF'),
  (2, 'Lee <lead>', 'sales', 4100.00, NULL),
  (3, 'Park', 'support', 2900.75, X'00')) WHERE NOT EXISTS (SELECT 1 FROM PERSON);
