-- Tables that the given SQL of 001_er reads and writes, for a run on the
-- stand-in's database. Each part adds the columns its SQL uses, so a table that several parts use
-- is created once and gets the columns of all.

-- AutoInvoiceSkill, IndexAccessApi, AbstractErDAPWriteBackUtils (booked date from the voucher)
create table if not exists t_er_dailyreimbursebill (fid bigint primary key);
alter table t_er_dailyreimbursebill add column if not exists fcreatetime timestamp;
alter table t_er_dailyreimbursebill add column if not exists fautomapinvoice varchar(1);
alter table t_er_dailyreimbursebill add column if not exists forigin varchar(10);
alter table t_er_dailyreimbursebill add column if not exists fbookeddate timestamp;
create table if not exists t_er_applypaybill (fid bigint primary key);
alter table t_er_applypaybill add column if not exists fbookeddate timestamp;
create table if not exists t_er_pubreimbill (fid bigint primary key);
alter table t_er_pubreimbill add column if not exists fcreatetime timestamp;
alter table t_er_pubreimbill add column if not exists fautomapinvoice varchar(1);
create table if not exists t_er_reimbursebill (fid bigint primary key);
alter table t_er_reimbursebill add column if not exists fcreatetime timestamp;
alter table t_er_reimbursebill add column if not exists fautomapinvoice varchar(1);
alter table t_er_reimbursebill add column if not exists forigin varchar(10);
create table if not exists t_er_reqbill (fid bigint primary key);
alter table t_er_reqbill add column if not exists fcreatetime timestamp;
alter table t_er_reqbill add column if not exists forigin varchar(10);

-- TInvoiceAttachUpgradeTask: bills whose invoice attachments are still to move, and the moved ones
create table if not exists t_er_invattachhb (fid bigint primary key);
alter table t_er_invattachhb add column if not exists fbillno varchar(100);
alter table t_er_invattachhb add column if not exists fcostcompany bigint;
alter table t_er_invattachhb add column if not exists fentityname varchar(100);
alter table t_er_invattachhb add column if not exists fisupgrade varchar(1) default '0';
alter table t_er_invattachhb add column if not exists fupgradetime timestamp;
create table if not exists t_er_invoiceattachinfo (fid bigint);
alter table t_er_invoiceattachinfo add column if not exists fentryid bigint;
alter table t_er_invoiceattachinfo add column if not exists fattachno varchar(100);
alter table t_er_invoiceattachinfo add column if not exists fattachname varchar(255);
alter table t_er_invoiceattachinfo add column if not exists foriginalname varchar(255);
alter table t_er_invoiceattachinfo add column if not exists fattachtype varchar(50);
alter table t_er_invoiceattachinfo add column if not exists fattachurl varchar(1000);
alter table t_er_invoiceattachinfo add column if not exists fgathertime timestamp;
alter table t_er_invoiceattachinfo add column if not exists fattachremark varchar(255);

-- ExpenseItemServiceHelper.getNotRelOrgExpItemIds: the departments an expense item is tied to
create table if not exists t_bd_expitemreldept (fexpitemid bigint);
alter table t_bd_expitemreldept add column if not exists frelorgid bigint;

-- AsyncLogUtil.updateAsyncLog: the asynchronous invoice-cloud calls and their answers
create table if not exists t_er_invoiceasynclog (fid bigint primary key);
alter table t_er_invoiceasynclog add column if not exists freqstatus varchar(1);
alter table t_er_invoiceasynclog add column if not exists freqtime timestamp;
alter table t_er_invoiceasynclog add column if not exists fxhtraceid varchar(100);
alter table t_er_invoiceasynclog add column if not exists fresponse varchar(255);

-- DiDiTripReqBillInvoke, DiDiTripUserInvoke: the supplier mappings (er_tripsync_datamapping) a push replaces
create table if not exists t_er_tripsync_datamapping (fid bigint primary key);
alter table t_er_tripsync_datamapping add column if not exists fdatatype varchar(100);
alter table t_er_tripsync_datamapping add column if not exists fserver varchar(100);
alter table t_er_tripsync_datamapping add column if not exists fnumber varchar(100);
alter table t_er_tripsync_datamapping add column if not exists finnerdataid bigint;
alter table t_er_tripsync_datamapping add column if not exists foutdataid bigint;
alter table t_er_tripsync_datamapping add column if not exists fcreatetime timestamp;
alter table t_er_tripsync_datamapping add column if not exists fmodifytime timestamp;

-- TripCityUtil.updateAdmindivisionIDList: the travel cities (er_city) added for new city-level divisions
create table if not exists t_er_tripcity (fid bigint primary key);
alter table t_er_tripcity add column if not exists fstatus varchar(1);
alter table t_er_tripcity add column if not exists fenable varchar(1);
alter table t_er_tripcity add column if not exists fcreatetime timestamp;
alter table t_er_tripcity add column if not exists fmodifytime timestamp;
alter table t_er_tripcity add column if not exists fadmindivisionid bigint;
