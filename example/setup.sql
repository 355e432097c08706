-- The example's two databases, same table, different rows; run again to reset them.
DROP DATABASE IF EXISTS example_master;
DROP DATABASE IF EXISTS example_slave;
CREATE DATABASE example_master;
CREATE DATABASE example_slave;
CREATE USER IF NOT EXISTS 'example'@'localhost' IDENTIFIED BY 'example';
GRANT ALL ON example_master.* TO 'example'@'localhost';
GRANT ALL ON example_slave.* TO 'example'@'localhost';
CREATE TABLE example_master.item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50) NOT NULL);
CREATE TABLE example_slave.item LIKE example_master.item;
INSERT INTO example_master.item(name) VALUES ('master a'), ('master b'), ('master c');
INSERT INTO example_slave.item(name) VALUES ('slave a'), ('slave b');
