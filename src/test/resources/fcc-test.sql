-- Test data: one group of orgs, a month plan (3001) and a day plan (3002) for November 2026.
-- Table and column names follow metadata/fcc.entities and metadata/bos.entities.
-- users: 1001 Alice (all orgs), 1002 Bob (org 2002, edits org 2003), 1003 Carol (no grants)
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (1001, 'alice', 'Alice'), (1002, 'bob', 'Bob'), (1003, 'carol', 'Carol');
-- orgs: 2000 group > 2004 region > 2001, 2002 (and 2005, disabled); 2000 > 2003
INSERT INTO t_bos_org (fid, fnumber, fname, fenable) VALUES (2000, 'G', '集团', '1'), (2001, 'E01', '华东公司', '1'),
  (2002, 'W01', '华西公司', '1'), (2003, 'N01', '华北公司', '1'), (2004, 'R01', '华东', '1'), (2005, 'X01', '华东旧公司', '0');
INSERT INTO t_fcc_checkout_view (fid, fnumber, fname, fenable) VALUES (11001, 'V1', '结账视图', '1'), (11002, 'V2', '旧视图', '0');
INSERT INTO t_bos_org_structure (fid, fview, forgid, fparentid, flevel, flongnumber, fisleaf) VALUES
  (2100, 11001, 2000, 0, 1, 'G', '0'), (2104, 11001, 2004, 2000, 2, 'G!R01', '0'), (2101, 11001, 2001, 2004, 3, 'G!R01!E01', '1'),
  (2102, 11001, 2002, 2004, 3, 'G!R01!W01', '1'), (2105, 11001, 2005, 2004, 3, 'G!R01!X01', '1'), (2103, 11001, 2003, 2000, 2, 'G!N01', '1');
INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fplanstatus, fmethod, fstartdate, fenddate, fmonth) VALUES
  (3001, 'P202611', '2026年11月月结', 'B', 'M', NULL, NULL, '2026-11-01 00:00:00'),
  (3002, 'D202611', '2026年11月日结', 'B', 'D', '2026-11-01 00:00:00', '2026-11-30 00:00:00', NULL);
INSERT INTO t_fcc_org_structure (fid, forgid, fplanid, fparentid, flevel, flongnumber) VALUES
  (3100, 2000, 3001, 0, 1, 'G'), (3104, 2004, 3001, 2000, 2, 'G!R01'), (3103, 2003, 3001, 2000, 2, 'G!N01'),
  (3101, 2001, 3001, 2004, 3, 'G!R01!E01'), (3102, 2002, 3001, 2004, 3, 'G!R01!W01'), (3201, 2001, 3002, 0, 1, 'E01');
INSERT INTO t_bd_booktype (fid, fnumber, fname) VALUES (13001, 'BT1', '主账簿');
INSERT INTO t_bos_app (fid, fnumber, fname) VALUES (14001, 'closecheck', '关账检查');
INSERT INTO t_bos_cloud (fid, fnumber, fname) VALUES (15001, 'ext', '外部云');
INSERT INTO t_fcc_bizsystem (fid, fnumber, fname, ftype, fbizappid) VALUES (6001, 'GL', '总账', 'FI', 14001);
INSERT INTO t_fcc_task_group (fid, fnumber, fname) VALUES (7001, 'G1', '财务组');
INSERT INTO t_fcc_checkout_execu_group (fid, fnumber, fname) VALUES (8001, 'EG1', '总账组');
-- integration services: all call ext/closecheck CloseCheckService.check; the parameter "status" decides the outcome
INSERT INTO t_fcc_checkout_integration (fid, fnumber, fname, fenable, fserviceinterface, fservicemethod, fisasynchronous, fbizappid, fbizcloudid) VALUES
  (9001, 'SVC1', '检查凭证', '1', 'CloseCheckService', 'check', '0', 14001, 15001),
  (9002, 'SVC2', '检查余额', '1', 'CloseCheckService', 'check', '0', 14001, 15001),
  (9003, 'SVC3', '检查出纳', '1', 'CloseCheckService', 'check', '0', 14001, 15001),
  (9004, 'SVC4', '检查折旧', '1', 'CloseCheckService', 'check', '0', 14001, 15001),
  (9005, 'SVC5', '停用服务', '0', 'CloseCheckService', 'check', '0', 14001, 15001),
  (9006, 'SVC6', '异步检查', '1', 'CloseCheckService', 'check', '1', 14001, 15001);
INSERT INTO t_fcc_checkout_integration_paramentry (fentryid, fid, fdatatype, fparamnumber, fparamdefault) VALUES
  (9101, 9003, 'string', 'status', 'W'), (9102, 9004, 'string', 'status', 'E');
-- tasks: type 1 = task set, 2 = program task, 3 = manual task
INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fbizsystemid, fgroupid, flevel, fvirtualtaskid, fcheckout_execu_groupid) VALUES
  (5001, 'TS01', '月末结账', '1', 6001, 7001, 1, 0, 8001), (5009, 'TS02', '程序检查', '1', 6001, 7001, 1, 0, 8001),
  (5010, 'TS03', '手工结账', '1', 6001, 7001, 1, 0, 8001), (5002, 'T01', '计提折旧', '3', 6001, 7001, 2, 5001, 8001),
  (5003, 'T02', '结转损益', '3', 6001, 7001, 2, 5010, 8001), (5011, 'T03', '关闭总账', '3', 6001, 7001, 2, 5010, 8001),
  (5004, 'P01', '关账检查', '2', 6001, 7001, 2, 5001, 8001), (5005, 'P02', '出纳检查', '2', 6001, 7001, 2, 5009, 8001),
  (5006, 'P03', '折旧检查', '2', 6001, 7001, 2, 5009, 8001), (5007, 'P04', '停用检查', '2', 6001, 7001, 2, 5009, 8001),
  (5008, 'P05', '异步检查', '2', 6001, 7001, 2, 5009, 8001);
-- P01 lists SVC2 before SVC1, but SVC2 needs SVC1 first
INSERT INTO t_fcc_checkout_task_entryentity (fentryid, fid, fserviceid, fcurrenttenant) VALUES
  (5101, 5004, 9002, '1'), (5102, 5004, 9001, '1'), (5103, 5005, 9003, '1'), (5104, 5006, 9004, '1'), (5105, 5007, 9005, '1'), (5106, 5008, 9006, '1');
INSERT INTO t_fcc_checkout_task_entryentity_preservice (fpkid, fentryid, fbasedataid) VALUES (5201, 5101, 9001);
-- flows of plan 3001: 2001 and 2002 released, 2003 and 2004 unconfirmed (2004 already has rows)
INSERT INTO t_fcc_checkout_flow_detail (fid, fplanid, forgid, fflowstatus) VALUES (4001, 3001, 2001, '3'), (4002, 3001, 2002, '3'),
  (4003, 3001, 2003, '1'), (4004, 3001, 2004, '1'), (4006, 3002, 2001, '3');
INSERT INTO t_fcc_checkout_flow_detail_modelentry (fentryid, fid, fbizsystemtypeid) VALUES (4101, 4001, 6001);
INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fpid, fseq, ftaskid, ftype, feorgid, febizorgid, fbizbooktypeid, fexecutiongroupid, fstarttime, fendtime, fenddaytime, ftaskstatus, ftruestarttime, ftrueendtime, fexecutorid) VALUES
  (10001, 4001, 0, 1, 5001, 'FI', 0, 0, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10002, 4001, 10001, 2, 5002, 'FI', 2001, 2001, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'c', '2026-11-02 08:00:00', '2026-11-02 13:30:00', 1001),
  (10003, 4001, 10001, 3, 5004, 'FI', 2001, 2001, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10004, 4001, 0, 4, 5009, 'FI', 0, 0, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10005, 4001, 10004, 5, 5005, 'FI', 2001, 2001, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10006, 4001, 10004, 6, 5006, 'FI', 2001, 2001, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10007, 4001, 10004, 7, 5007, 'FI', 2001, 2001, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10008, 4001, 10004, 8, 5008, 'FI', 2001, 2001, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10009, 4001, 0, 9, 5010, 'FI', 0, 0, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10010, 4001, 10009, 10, 5003, 'FI', 2001, 2001, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'b', '2026-11-03 09:00:00', NULL, 0),
  (10011, 4001, 10009, 11, 5011, 'FI', 2001, 2001, 13001, 8001, '2026-11-01 00:00:00', '2099-12-31 00:00:00', -1, 'a', NULL, NULL, 0),
  (10021, 4002, 0, 1, 5001, 'FI', 0, 0, 13001, 8001, '2026-11-01 00:00:00', '2026-11-20 00:00:00', -1, 'a', NULL, NULL, 0),
  (10022, 4002, 10021, 2, 5002, 'FI', 2002, 2002, 13001, 8001, '2026-11-01 00:00:00', '2026-11-20 00:00:00', -1, 'c', '2026-11-02 08:00:00', '2026-11-02 12:00:00', 1002),
  (10023, 4002, 10021, 3, 5003, 'FI', 2002, 2002, 13001, 8001, '2026-11-01 00:00:00', '2026-11-20 00:00:00', -1, 'b', '2026-11-03 08:00:00', NULL, 0),
  (10041, 4004, 0, 1, 5001, 'FI', 0, 0, 0, 8001, NULL, NULL, -1, 'a', NULL, NULL, 0),
  (10042, 4004, 10041, 2, 5002, 'FI', 2004, 2004, 0, 8001, NULL, NULL, -1, 'a', NULL, NULL, 0),
  (10061, 4006, 0, 1, 5001, 'FI', 0, 0, 13001, 8001, '2026-11-15 00:00:00', '2026-11-15 00:00:00', 64800, 'a', NULL, NULL, 0),
  (10062, 4006, 10061, 2, 5002, 'FI', 2001, 2001, 13001, 8001, '2026-11-15 00:00:00', '2026-11-15 00:00:00', 64800, 'c', '2026-11-15 09:00:00', '2026-11-15 17:00:00', 1001),
  (10063, 4006, 10061, 3, 5003, 'FI', 2001, 2001, 13001, 8001, '2026-11-15 00:00:00', '2026-11-15 00:00:00', 64800, 'b', '2026-11-15 09:00:00', NULL, 0);
INSERT INTO t_fcc_checkflow_det_entry_planexecutiontor (fpkid, fentryid, fbasedataid) VALUES
  (10102, 10002, 1001), (10103, 10003, 1001), (10105, 10005, 1001), (10106, 10006, 1001), (10107, 10007, 1001),
  (10108, 10008, 1001), (10110, 10010, 1001), (10111, 10011, 1002), (10122, 10022, 1002), (10123, 10023, 1002),
  (10142, 10042, 1001), (10162, 10062, 1001), (10163, 10063, 1001);
INSERT INTO t_bos_attachment (fid, fname, furl) VALUES (17001, '折旧表.xlsx', 'fcc/2026/11/dep.xlsx');
INSERT INTO t_fcc_checkflow_det_entry_attachment (fpkid, fentryid, fbasedataid) VALUES (10202, 10002, 17001);
-- predecessors: 10003 waits for 10002 (done), 10011 waits for 10010 (doing)
INSERT INTO t_fcc_checkout_pretasks (fid, fflowid, ftaskrowid) VALUES (18001, 4001, 10003), (18002, 4001, 10011);
INSERT INTO t_fcc_checkout_pretasks_entryentity (fentryid, fid, fseq, ftasknumberid, fothertaskid) VALUES
  (18101, 18001, 1, 5002, 10002), (18102, 18002, 1, 5003, 10010);
-- execute logs of P03 on 10006: two failed runs and one passed
INSERT INTO t_fcc_execute_task_log (fid, fcheckflowdetail, fcheckoutplanid, fcheckouttaskid, ftaskstatus, ftaskmessage, fstartdate, fenddate) VALUES
  (19001, 10006, 3001, 5006, 'E', '折旧未计提', '2026-11-10 10:00:00', '2026-11-10 10:01:00'),
  (19002, 10006, 3001, 5006, 'S', '', '2026-11-11 10:00:00', '2026-11-11 10:01:00'),
  (19003, 10006, 3001, 5006, 'E', '折旧差异', '2026-11-12 10:00:00', '2026-11-12 10:01:00');
-- executors of group 8001: org 2001 Alice (main) and Bob, org 2002 Bob (main)
INSERT INTO t_fcc_checkout_execu_user (fid, fcheckoutexecugroupid) VALUES (12001, 8001);
INSERT INTO t_fcc_checkout_execu_user_account_org_entity (fentryid, fid, faccountorgid) VALUES (12101, 12001, 2001), (12102, 12001, 2002);
INSERT INTO t_fcc_checkout_execu_user_account_org_entity_execu_user_entity (fdetailid, fentryid, fuserid, fmainduty) VALUES
  (12201, 12101, 1001, '1'), (12202, 12101, 1002, '0'), (12203, 12102, 1002, '1');
INSERT INTO t_bos_perm_grant (fid, fuserid, fentitynum, fpermitem, forgid, fallorg) VALUES
  (16001, 1001, 'fcc_checkout_flow_detail', '4715a0df000000ac', 0, '1'),
  (16002, 1002, 'fcc_checkout_flow_detail', '4715a0df000000ac', 2003, '0'),
  (16003, 1001, 'fcc_workbench_person', '47150e89000000ac', 0, '1'),
  (16004, 1001, 'fcc_workbench_org', '47150e89000000ac', 0, '1'),
  (16005, 1002, 'fcc_workbench_org', '47150e89000000ac', 2002, '0');
