-- Tables that the given SQL of 003_er reads and writes, for a run on the stand-in's database. Each
-- part adds the columns its SQL uses, so a table that several parts use is created once and gets
-- the columns of all.

-- ErUnAuditOp: the repayment bill's links to cashier receipts (entry recentry)
create table if not exists t_er_repayrecentry (fentryid bigint primary key);
alter table t_er_repayrecentry add column if not exists fid bigint;
alter table t_er_repayrecentry add column if not exists frecbillid bigint;

-- ReimCtlDeptRelationExcelImport: the expense items a department quota relation already uses
create table if not exists t_er_reimctl_expenseitems (fpkid bigint primary key);
alter table t_er_reimctl_expenseitems add column if not exists fid bigint;
alter table t_er_reimctl_expenseitems add column if not exists fbasedataid bigint;
