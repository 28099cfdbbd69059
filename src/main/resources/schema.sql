CREATE DATABASE IF NOT EXISTS home_library;
USE home_library;

CREATE TABLE IF NOT EXISTS library (
    id INT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    author VARCHAR(255),
    genre VARCHAR(255),
    type VARCHAR(255),
    year INT,
    comment VARCHAR(1000)
);
