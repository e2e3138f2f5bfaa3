-- startup
INSERT INTO AaaUser (USER_ID, FIRST_NAME, DESCRIPTION) VALUES (1, 'administrator', 'Default administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, PASSWORD, DOMAINNAME) VALUES (1, 1, 'administrator', 'administrator', '-');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES
  (1, 'SDAdmin'),
  (2, 'HelpdeskConfig'),
  (3, 'CreateRequests'),
  (4, 'ModifyRequests'),
  (5, 'CreateProblems'),
  (6, 'ModifyProblems'),
  (7, 'CreateChanges'),
  (8, 'ModifyChanges'),
  (9, 'ViewScopedReq'),
  (10, 'ViewQueueReq'),
  (11, 'ViewAssociatedAccountData'),
  (12, 'ViewAssociatedSiteData'),
  (13, 'SDAccountManager'),
  (14, 'SDAccountAdmin');
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (1, 1);
-- the sample super user group of the MSP organization, whose criteria the first start writes
INSERT INTO UserGroups (ID) VALUES (1);
INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID, USERGROUPNAME, ISSUPERGROUP) VALUES (1, 1, 'MSP Organization Users', TRUE);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('jobsheet', 'allow_anystatus', 'false'),
  ('jobsheet', 'FileName', 'JobSheet_${WorkOrderID}'),
  ('AccountContractDetails', 'SHOW_CONTRACT_DETAILS_IN_REQUEST', 'false'),
  ('EMAIL_PROCESSING', 'SecureRequestDetails', 'accountBased'),
  ('EMAIL_PROCESSING', 'SecureRequestDetailsForTech', 'accountBased'),
  ('Requester', 'AllowRequesterAcrossAccount', 'false'),
  ('Integration', 'EnableV1APIConverter', 'false');
-- job sheet
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES
  (1, 'Open', TRUE),
  (2, 'On Hold', TRUE),
  (3, 'Resolved', FALSE),
  (4, 'Closed', FALSE);
INSERT INTO JobSheet (JOBSHEETID, JOBSHEET_NAME, JOBSHEETDESCRIPTION, ISDEFAULT) VALUES
  (1, 'Default Job Sheet', '<h3>Job Sheet</h3><p>Request ID: ${WorkOrderID}</p>', TRUE);
-- projects
INSERT INTO SDUser (USERID, STATUS, ISVIPUSER, FIRSTNAME) VALUES (1, 'ACTIVE', FALSE, 'administrator');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (15, 'SDReleaseManager');
-- service catalog
INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME, ASSOCIATEDENTITY) VALUES
  (1, 'Account Manager', 'Account'),
  (2, 'Point of Contact', 'Account');
INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID, ISDEFAULTSITE) VALUES (2, 1, TRUE);
-- api admin
INSERT INTO SDOrganization (ORG_ID, NAME, DESCRIPTION) VALUES
  (1, 'MSP Organization', 'The MSP organization account'),
  (2, 'Default Site', 'Default site of the MSP organization');
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, ISMSPORGANIZATION) VALUES (1, 'MSP Organization', TRUE);
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (1, 2);
INSERT INTO PortalUsers (ID, USERID, COSTPERHOUR) VALUES (1, 1, 0);
INSERT INTO PortalTechnicians (ID) VALUES (1);
INSERT INTO CIType (CITYPEID, TYPENAME, DEFAULTNAME, PARENTCITYPEID) VALUES
  (1, 'People', 'People', NULL),
  (2, 'Requester', 'Requester', 1),
  (3, 'Technician', 'Technician', 1),
  (4, 'Account', 'Account', NULL);
INSERT INTO Datatype (DATATYPEID, DATATYPE) VALUES (1, 'Char'), (2, 'DateTime');
-- request api: the product's own user for automated operations
INSERT INTO AaaUser (USER_ID, FIRST_NAME, DESCRIPTION) VALUES (3, 'System', 'The product''s own user');
