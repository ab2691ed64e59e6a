CREATE TABLE t_pmct_in_invoice (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprojectid BIGINT,
    fbillstatus VARCHAR(10),
    finvoicedate TIMESTAMP,
    ftotalamount DECIMAL(23, 10),
    ftotaltax DECIMAL(23, 10),
    ftotaloftaxamount DECIMAL(23, 10)
);
CREATE TABLE t_pmct_out_invoice (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprojectid BIGINT,
    fbillstatus VARCHAR(10),
    finvoicedate TIMESTAMP,
    ftotalamount DECIMAL(23, 10),
    ftotaltax DECIMAL(23, 10),
    ftotaloftaxamount DECIMAL(23, 10)
);
