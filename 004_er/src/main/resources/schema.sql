-- Tables that the given SQL of 004_er reads and writes, for a run on the stand-in's database. Each
-- part adds the columns its SQL uses, so a table that several parts use is created once and gets
-- the columns of all.

-- ChangedAccountByPayer.setTotalbillPayeramountLab: prepaid balance of a payer in a cost company
create table if not exists t_er_prepaybill (fid bigint primary key);
alter table t_er_prepaybill add column if not exists fbillpayerid bigint;
alter table t_er_prepaybill add column if not exists fcostcompanyid bigint;
alter table t_er_prepaybill add column if not exists fbalanceamount decimal(23,10);
