-- TradePoint database of the SQL Server stand-in (sqlserver.TdsServer), with a few sample rows.
CREATE SCHEMA dbo;

-- Stock count documents.
CREATE TABLE dbo.Invent_h (IdDoc DECIMAL(18) PRIMARY KEY, DocNo NVARCHAR(20) NOT NULL);

-- Goods cards: a batch (series) of goods with its expiry date and retail price.
CREATE TABLE dbo.Tov (
    id_k DECIMAL(18) PRIMARY KEY,
    name NVARCHAR(100) NOT NULL,
    seria NVARCHAR(30),
    srocG DATE,
    cenaRozn DECIMAL(12, 2),
    barcode NVARCHAR(20),
    gtin NVARCHAR(14));

-- Counted lines of a document.
CREATE TABLE dbo.Invent_d (
    IdDoc DECIMAL(18) NOT NULL,
    id_k DECIMAL(18) NOT NULL,
    gtin NVARCHAR(14) NOT NULL,
    serial NVARCHAR(40) NOT NULL,
    kol DECIMAL(12, 3) NOT NULL,
    PRIMARY KEY (IdDoc, id_k, gtin, serial));

CREATE ALIAS dbo.FindTovInv FOR 'sqlserver.TradePoint.findTovInv';
CREATE ALIAS dbo.IncTovInv FOR 'sqlserver.TradePoint.incTovInv';

INSERT INTO dbo.Invent_h VALUES (1, 'INV-0001'), (2, 'INV-0002');

INSERT INTO dbo.Tov VALUES
    (101, 'Aspirin 500 mg N10', 'A123', DATE '2027-05-31', 45.50, '4607000000014', '04607000000014'),
    (102, 'Aspirin 500 mg N10', 'B456', DATE '2027-11-30', 47.00, '4607000000014', '04607000000014'),
    (103, 'Aspirin 500 mg N10', 'C789', DATE '2028-02-29', 49.90, '4607000000014', '04607000000014'),
    (201, 'Vitamin C 100 mg N30', 'V001', DATE '2027-08-31', 120.00, '4607000000021', '04607000000021'),
    (301, 'Insulin glargine 100 IU/ml', 'K17', DATE '2027-03-31', 980.00, '4601234567893', '04601234567893');

INSERT INTO dbo.Invent_d VALUES (1, 201, '04607000000021', '', 3);
