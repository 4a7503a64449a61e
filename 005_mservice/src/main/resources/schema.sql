-- Tables that the given SQL of 005_mservice (the upgrade services) reads and writes, for a run on the
-- stand-in's database. Each part adds the columns its SQL uses, so a table that several parts use is
-- created once and gets the columns of all.

-- UpgradeDailyreimburseOwer, UpgradePublicreimburseOwer, UpgradeTripreimburseOwer, UpgradeWithholdingOwer:
-- the bills' applier becomes their expense owner
create table if not exists t_er_dailyreimbursebill (fid bigint primary key);
alter table t_er_dailyreimbursebill add column if not exists fapplierid bigint;
create table if not exists t_er_dailyreimburseower (fpkid bigint primary key, fid bigint, fbasedataid bigint);
create table if not exists t_er_pubreimbill (fid bigint primary key);
alter table t_er_pubreimbill add column if not exists fapplierid bigint;
create table if not exists t_er_publicreimburseower (fpkid bigint primary key, fid bigint, fbasedataid bigint);
create table if not exists t_er_reimbursebill (fid bigint primary key);
alter table t_er_reimbursebill add column if not exists fapplierid bigint;
create table if not exists t_er_tripreimburseower (fpkid bigint primary key, fid bigint, fbasedataid bigint);
create table if not exists t_er_withholdingbill (fid bigint primary key);
alter table t_er_withholdingbill add column if not exists fapplierid bigint;
create table if not exists t_er_withholdingower (fpkid bigint primary key, fid bigint, fbasedataid bigint);

-- UpgradeProjectUnitData: the project bill's partner from its first entry row
create table if not exists t_er_applyprojectbill (fid bigint primary key);
alter table t_er_applyprojectbill add column if not exists fwlunit bigint;
alter table t_er_applyprojectbill add column if not exists fwltype varchar(100);
create table if not exists t_er_applyprojectentry (fentryid bigint primary key, fid bigint, fseq int, fentrywlunit bigint, fentrywltype varchar(100));

-- UpgradeWrioffApplyData: the write-off rows' cost company and project from the application detail
create table if not exists t_er_dailyapplydetail (fdetailid bigint primary key, fentrycostcompanyid bigint, fprojectid bigint);
create table if not exists t_er_pubreimwrioffapply (fentryid bigint primary key, fid bigint, fsourceapplyentryid bigint,
  fapplycostcompany bigint, fapplyproject bigint);
create table if not exists t_er_writeoffapply (fentryid bigint primary key, fid bigint, fsourceapplyentryid bigint,
  fapplycostcompany bigint, fapplyproject bigint);

-- UpgradeApplyProjectServiceImpl, UpgradeContractServiceImpl, UpgradeContractPartanewImpl,
-- UpgradeContractPayAmountServiceImpl: the split tables of the project and contract bills
create table if not exists t_er_applyprojectbill_s (fid bigint primary key);
alter table t_er_applyprojectbill_s add column if not exists fcancontractamount decimal(23,10);
alter table t_er_applyprojectbill_s add column if not exists fcontractamount decimal(23,10);
alter table t_er_applyprojectbill_s add column if not exists fattachmentcount bigint;
alter table t_er_applyprojectbill_s add column if not exists fisenableinvoice varchar(1);
alter table t_er_applyprojectbill_s add column if not exists fneedimagescan varchar(1);
alter table t_er_applyprojectbill_s add column if not exists finvokeinvoicecloud varchar(1);
alter table t_er_applyprojectbill_s add column if not exists fnotpayamount decimal(23,10);
alter table t_er_applyprojectbill_s add column if not exists fnonpayamount decimal(23,10);
alter table t_er_applyprojectbill_s add column if not exists fpayamount decimal(23,10);
alter table t_er_applyprojectbill_s add column if not exists favailableamount decimal(23,10);
create table if not exists t_er_contractbill (fid bigint primary key);
alter table t_er_contractbill add column if not exists fparta varchar(100);
alter table t_er_contractbill add column if not exists frameworkcontract varchar(1);
create table if not exists t_er_contractbill_s (fid bigint primary key);
alter table t_er_contractbill_s add column if not exists fbalanceamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists floanedamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fbillcanloanamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fusedamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fchangetimes decimal(23,10);
alter table t_er_contractbill_s add column if not exists fwithholdingamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists foriusedamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists foricanloanamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists foriloanedamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists finvoiceamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists finvoiceamountremain decimal(23,10);
alter table t_er_contractbill_s add column if not exists fnotpayamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fpayedamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists foribalanceamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists foriginalamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fchangeamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists forinotpayamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists foripayedamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fcontractamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists foriwithholdingamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fsigndate timestamp;
alter table t_er_contractbill_s add column if not exists fbeforefrozenstatu varchar(1);
alter table t_er_contractbill_s add column if not exists fattachmentcount bigint;
alter table t_er_contractbill_s add column if not exists fneedimagescan varchar(1);
alter table t_er_contractbill_s add column if not exists fisenableinvoice varchar(1);
alter table t_er_contractbill_s add column if not exists finvokeinvoicecloud varchar(1);
alter table t_er_contractbill_s add column if not exists favailableamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fnonpayamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists forinonpayamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists foriavailableamount decimal(23,10);
alter table t_er_contractbill_s add column if not exists fpartanew bigint;
create table if not exists t_er_prepaybill (fid bigint primary key);
alter table t_er_prepaybill add column if not exists fbillno varchar(100);
create table if not exists t_er_prepaybillentry (fentryid bigint primary key, fid bigint, fsourcebillid bigint,
  fexpeapprovecurramount decimal(23,10), fexpeapproveamount decimal(23,10));
create table if not exists t_er_prepaycontract (fentryid bigint primary key, fid bigint, fcontractsid bigint,
  fcontractcurrwriteoff decimal(23,10), fcontractwriteoff decimal(23,10));
create table if not exists t_er_pubreimcontract (fentryid bigint primary key, fid bigint, fcontractsid bigint,
  fcontractnonpayamount decimal(23,10), foricontractnonpayamount decimal(23,10), fcontractnotpayamount decimal(23,10),
  foricontractnotpayamount decimal(23,10), fcontractexpquotetype varchar(1), fcontractentrychangerate decimal(23,10));

-- UpgradePublicReimBizitemServiceImpl: the public reimbursement's split table
create table if not exists t_er_pubreimbill_a (fid bigint primary key);
alter table t_er_pubreimbill_a add column if not exists fbizitem bigint;
alter table t_er_pubreimbill_a add column if not exists ftreattype varchar(100);
alter table t_er_pubreimbill_a add column if not exists fmeettype varchar(100);
alter table t_er_pubreimbill_a add column if not exists fmeetlevel varchar(100);
alter table t_er_pubreimbill_a add column if not exists fcityarea bigint;
alter table t_er_pubreimbill_a add column if not exists freimburselevel bigint;
alter table t_er_pubreimbill_a add column if not exists ftreatnum int;
alter table t_er_pubreimbill_a add column if not exists fescortnum int;
alter table t_er_pubreimbill_a add column if not exists fdaysnum int;

-- UpgradePublicreimNonPayAmountServiceImpl: the unpaid amount of project expense rows less their loans
alter table t_er_pubreimbill add column if not exists fstdreimbursetype varchar(100);
create table if not exists t_er_pubreimexpdet (fdetailid bigint primary key, fid bigint, fwbsrcbillid bigint,
  fexpeapprovecurramount decimal(23,10), fwbcuramount decimal(23,10), fentryprojectno varchar(100), fexpnonpayamount decimal(23,10));
create table if not exists t_er_pubreimwrioffdet (fentryid bigint primary key, fid bigint, fsourcebillid varchar(100),
  floanbillnov1 varchar(100), fsrcbilltype varchar(100), fcurraccloanamount decimal(23,10), floanprojectno varchar(100));
create table if not exists t_er_dailyloanbill (fid bigint primary key);
alter table t_er_dailyloanbill add column if not exists fbillno varchar(100);
create table if not exists t_er_dailyloandetail (fdetailid bigint primary key, fid bigint, fsourcebillid bigint);

-- UpgradeInvoiceAttachmentV1, V2: bills that use the invoice cloud, their invoice attachments (the invoice
-- app's tables t_rim_attach*), and the schedule that moves them later (the scheduler's tables t_sch_*)
alter table t_er_dailyreimbursebill add column if not exists fbillstatus varchar(1);
alter table t_er_dailyreimbursebill add column if not exists fbillno varchar(100);
alter table t_er_dailyreimbursebill add column if not exists fcostcompanyid bigint;
alter table t_er_dailyreimbursebill add column if not exists finvokeinvoicecloud varchar(1);
alter table t_er_reimbursebill add column if not exists fbillstatus varchar(1);
alter table t_er_reimbursebill add column if not exists fbillno varchar(100);
alter table t_er_reimbursebill add column if not exists fcostcompanyid bigint;
alter table t_er_reimbursebill add column if not exists finvokeinvoicecloud varchar(1);
alter table t_er_pubreimbill add column if not exists fbillstatus varchar(1);
alter table t_er_pubreimbill add column if not exists fbillno varchar(100);
alter table t_er_pubreimbill add column if not exists fcostcompanyid bigint;
alter table t_er_pubreimbill add column if not exists finvokeinvoicecloud varchar(1);
alter table t_er_contractbill add column if not exists fbillstatus varchar(1);
alter table t_er_contractbill add column if not exists fbillno varchar(100);
alter table t_er_contractbill add column if not exists fcostcompanyid bigint;
alter table t_er_dailyloanbill add column if not exists fbillstatus varchar(1);
alter table t_er_dailyloanbill add column if not exists fcostcompanyid bigint;
alter table t_er_dailyloanbill add column if not exists finvokeinvoicecloud varchar(1);
create table if not exists t_er_dailyapplybill (fid bigint primary key);
alter table t_er_dailyapplybill add column if not exists fbillstatus varchar(1);
alter table t_er_dailyapplybill add column if not exists fbillno varchar(100);
alter table t_er_dailyapplybill add column if not exists fcostcompanyid bigint;
alter table t_er_dailyapplybill add column if not exists finvokeinvoicecloud varchar(1);
alter table t_er_prepaybill add column if not exists fbillstatus varchar(1);
alter table t_er_prepaybill add column if not exists fcostcompanyid bigint;
alter table t_er_prepaybill add column if not exists finvokeinvoicecloud varchar(1);
alter table t_er_applyprojectbill add column if not exists fbillstatus varchar(1);
alter table t_er_applyprojectbill add column if not exists fbillno varchar(100);
alter table t_er_applyprojectbill add column if not exists fcostcompanyid bigint;
create table if not exists t_er_costestimatebill (fid bigint primary key);
alter table t_er_costestimatebill add column if not exists fbillstatus varchar(1);
alter table t_er_costestimatebill add column if not exists fbillno varchar(100);
alter table t_er_costestimatebill add column if not exists fcostcompanyid bigint;
alter table t_er_costestimatebill add column if not exists finvokeinvoicecloud varchar(1);
alter table t_er_withholdingbill add column if not exists fbillstatus varchar(1);
alter table t_er_withholdingbill add column if not exists fbillno varchar(100);
alter table t_er_withholdingbill add column if not exists fcostcompanyid bigint;
alter table t_er_withholdingbill add column if not exists finvokeinvoicecloud varchar(1);
create table if not exists t_er_checkingpay (fid bigint primary key);
alter table t_er_checkingpay add column if not exists fbillstatus varchar(1);
alter table t_er_checkingpay add column if not exists fbillno varchar(100);
alter table t_er_checkingpay add column if not exists fcompany bigint;
alter table t_er_checkingpay add column if not exists finvokeinvoicecloud varchar(1);
create table if not exists t_er_reqbill (fid bigint primary key);
alter table t_er_reqbill add column if not exists fbillstatus varchar(1);
alter table t_er_reqbill add column if not exists fbillno varchar(100);
alter table t_er_reqbill add column if not exists fcostcompanyid bigint;
create table if not exists t_er_reqbill_a (fid bigint primary key);
alter table t_er_reqbill_a add column if not exists finvokeinvoicecloud varchar(1);
create table if not exists t_er_invoiceattachinfo (fid bigint);
alter table t_er_invoiceattachinfo add column if not exists fentryid bigint;
alter table t_er_invoiceattachinfo add column if not exists fattachno varchar(100);
alter table t_er_invoiceattachinfo add column if not exists fattachname varchar(255);
alter table t_er_invoiceattachinfo add column if not exists foriginalname varchar(255);
alter table t_er_invoiceattachinfo add column if not exists fattachtype varchar(50);
alter table t_er_invoiceattachinfo add column if not exists fattachurl varchar(1000);
alter table t_er_invoiceattachinfo add column if not exists fgathertime timestamp;
alter table t_er_invoiceattachinfo add column if not exists fattachremark varchar(255);
create table if not exists t_er_invattachhb (fid bigint primary key);
alter table t_er_invattachhb add column if not exists fbillno varchar(100);
alter table t_er_invattachhb add column if not exists fcostcompany bigint;
alter table t_er_invattachhb add column if not exists fentityname varchar(100);
create table if not exists t_rim_attach (fid bigint primary key);
alter table t_rim_attach add column if not exists fattach_no varchar(100);
alter table t_rim_attach add column if not exists fattach_url varchar(1000);
alter table t_rim_attach add column if not exists fattach_name varchar(255);
alter table t_rim_attach add column if not exists foriginal_name varchar(255);
alter table t_rim_attach add column if not exists fremark varchar(255);
alter table t_rim_attach add column if not exists fattach_type varchar(50);
alter table t_rim_attach add column if not exists fcreate_time timestamp;
create table if not exists t_rim_attach_relation (fattach_id varchar(100), fexpense_id varchar(100));
create table if not exists t_sch_job (fid varchar(36) primary key, ftaskclassname varchar(255), ftaskdefineid varchar(36),
  frunmode varchar(1), frunbyuserid bigint, fjobtype varchar(10), fstatus varchar(1), fnumber varchar(100), fconcurrent varchar(1),
  fstrategy varchar(1), ftimeout int, fretrytime int, frunbylang varchar(10), fcanstop varchar(1), fparams varchar(1000), frunbyorgid bigint);
create table if not exists t_sch_job_l (fpkid varchar(36) primary key, fid varchar(36), flocaleid varchar(10), fname varchar(255));
create table if not exists t_sch_job_n (fid varchar(36) primary key, fjobprincipal bigint, fovertime varchar(1), fsuccessnotify varchar(1),
  fjobmsgreceiver bigint, fmsgcontent varchar(255), ffailnotify varchar(1), fnotifytype varchar(10), fcaption varchar(255));
create table if not exists t_sch_schedule (fid varchar(36) primary key, fjobid varchar(36), fnumber varchar(100), fstatus varchar(1),
  fplan varchar(100), fhost varchar(100), fstarttime timestamp, fendtime timestamp, frepeatmode varchar(1), fbydayorweek varchar(1),
  fcyclenum int, fdesc varchar(255), fno varchar(10), fnoweek varchar(10), fbyweek varchar(1),
  fmon varchar(1), ftues varchar(1), fwed varchar(1), fthur varchar(1), ffri varchar(1), fsat varchar(1), fsun varchar(1),
  fjan varchar(1), ffeb varchar(1), fmar varchar(1), fapr varchar(1), fmay varchar(1), fjun varchar(1), fjul varchar(1),
  faug varchar(1), fsep varchar(1), foct varchar(1), fnov varchar(1), fdec varchar(1),
  fone varchar(1), ftwo varchar(1), fthree varchar(1), ffour varchar(1), ffive varchar(1), fsix varchar(1), fseven varchar(1),
  feight varchar(1), fnine varchar(1), ften varchar(1), feleven varchar(1), ftwelve varchar(1), fthirteen varchar(1),
  ffourteen varchar(1), ffifteen varchar(1), fsixteen varchar(1), fseventeen varchar(1), feighteen varchar(1), fnineteen varchar(1),
  ftwenty varchar(1), ftwentyone varchar(1), ftwentytwo varchar(1), ftwentythree varchar(1), ftwentyfour varchar(1),
  ftwentyfive varchar(1), ftwentysix varchar(1), ftwentyseven varchar(1), ftwentyeight varchar(1), ftwentynine varchar(1),
  fthirty varchar(1), fthirtyone varchar(1));
create table if not exists t_sch_schedule_l (fpkid varchar(36) primary key, fid varchar(36), flocaleid varchar(10), fname varchar(255));
create table if not exists t_sch_schedule_n (fid varchar(36) primary key, fsnotifytype varchar(10), fmsgreceiver bigint,
  fsmsgcontent varchar(255), fstimeout varchar(1), fschprincipal bigint, fssuccessnotify varchar(1), fsfailnotify varchar(1));
create table if not exists t_sch_schedule_entry (fentryid varchar(36) primary key, fid varchar(36), fjobnumber varchar(36), fseq int);
create table if not exists t_sch_taskdefine (fid varchar(36) primary key, fclassname varchar(255), fappid varchar(36), fnumber varchar(100));
create table if not exists t_sch_taskdefine_l (fpkid varchar(36) primary key, fid varchar(36), flocaleid varchar(10), fname varchar(255));

-- UpgradeTripLogDelete: the travel sync-log archive and its schedule, switched on (the host's tables)
create table if not exists t_cbs_archi_schema (fid bigint primary key);
alter table t_cbs_archi_schema add column if not exists fenable varchar(1);
create table if not exists t_cbs_archi_config (fid bigint primary key);
alter table t_cbs_archi_config add column if not exists fenable varchar(1);

-- UpgradeIsInvoiceModifyHistoryData: whether a bill's invoices were changed
create table if not exists t_er_reimbursebill_a (fid bigint primary key);
alter table t_er_reimbursebill_a add column if not exists fisinvoicemodified varchar(1);
alter table t_er_dailyreimbursebill add column if not exists fisinvoicemodified varchar(1);
alter table t_er_pubreimbill add column if not exists fisinvoicemodified varchar(1);
create table if not exists t_er_invoiceinfo (fentryid bigint primary key, fid bigint, finvoiceischange varchar(1));
create table if not exists t_er_pubreiminvoiceinfo (fentryid bigint primary key, fid bigint, finvoiceischange varchar(1));

-- UpgradeMappingExpenseItemServiceImpl: each exchange-rate mapping's expense item as its default range row
create table if not exists t_er_rel_exp_ratetype (fid bigint primary key);
alter table t_er_rel_exp_ratetype add column if not exists fexpenseitemid bigint;
create table if not exists t_er_expenseitemrange (fentryid bigint primary key, fid bigint, fseq int, fentryexpenseitem bigint, fisdefault varchar(1));

-- UpgradeTripReimExpenseFieldImpl: the trip and expense rows' date, item, cost company and department
create table if not exists t_er_reimbursetripentry (fentryid bigint primary key, fid bigint, ftriphappendate timestamp);
create table if not exists t_er_reimburseentry (fdetailid bigint primary key, fentryid bigint, ftravelhappendate timestamp,
  ftravelexpenseitem bigint, ftravelcostcompany bigint, ftravelcostdept bigint, ftravelquotactldept bigint);

-- UpgradeShareItemInOutAmountServiceImpl: the tax transferred out on the cost-sharing rows
create table if not exists t_er_stdconfig (fid bigint primary key);
alter table t_er_stdconfig add column if not exists fkey varchar(255);
alter table t_er_stdconfig add column if not exists fvalue varchar(1000);
create table if not exists t_er_publicresharedetail (fdetailid bigint primary key, fid bigint, fapprovetax decimal(23,10),
  ftaxamount decimal(23,10), fdeductibletax decimal(23,10), fiteminoutamount decimal(23,10));
create table if not exists t_er_dailyresharedetail (fdetailid bigint primary key, fid bigint, fapprovetax decimal(23,10),
  ftaxamount decimal(23,10), fdeductibletax decimal(23,10), fiteminoutamount decimal(23,10));
create table if not exists t_er_tripresharedetail (fdetailid bigint primary key, fid bigint, fapprovetax decimal(23,10),
  ftaxamount decimal(23,10), fdeductibletax decimal(23,10), fiteminoutamount decimal(23,10));
create table if not exists t_er_expensesharedetail (fdetailid bigint primary key, fid bigint, fapprovetax decimal(23,10),
  ftaxamount decimal(23,10), fdeductibletax decimal(23,10), fiteminoutamount decimal(23,10));
create table if not exists t_er_expensesharewait (fdetailid bigint primary key, fid bigint, fapprovetax decimal(23,10),
  ftaxamount decimal(23,10), fdeductibletax decimal(23,10), fiteminoutamount decimal(23,10), fthisapprovetax decimal(23,10),
  fthistax decimal(23,10), fthisapporvetax decimal(23,10), fthisiteminoutamount decimal(23,10));

-- PermissionUpgradeServiceImpl (ErBillAndBaseDataPermissionUpgrade): the users' permission items (the host's table)
create table if not exists t_perm_userpermdetail (fid bigint auto_increment primary key, fuserid bigint, fdimid bigint, fentitytypeid varchar(100), fbizappid varchar(36),
  fpermitemid varchar(36));
