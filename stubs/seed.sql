-- Stand-in for the platform's own data: the users, roles, congress and activity group that the
-- notice module reads, for the accounts of stubs/shiro.ini. Load it after the first start, which
-- creates the tables: mariadb -h127.0.0.1 -uroot test < stubs/seed.sql
REPLACE INTO `user` (id, username, loginname, unitid, unitname, mobile, unionid, unionname) VALUES
 ('u1', 'Admin', 'admin', 'unit1', 'Head office', '13800000001', 'union1', 'Head union'),
 ('u2', 'Zhang San', 'zhangsan', 'unit1', 'Head office', '13800000002', 'union1', 'Head union'),
 ('u3', 'Li Si', 'lisi', 'unit2', 'North school', '13800000003', 'union2', 'North union'),
 ('u4', 'Wang Wu', 'wangwu', 'unit2', 'North school', '13800000004', 'union2', 'North union');
-- system_name: the module ids of MsgNotifyController (TAXT, HYXT, JDHXT)
REPLACE INTO sys_role (id, code, system_name) VALUES
 ('r1', 'ta_admin', '733d7266652740a3aeac9da97ab5eeca'),
 ('r2', 'ta_member', '733d7266652740a3aeac9da97ab5eeca'),
 ('r3', 'hy_member', '669fa50ffc754077bdf11bd9ab6ec9c8'),
 ('r4', 'jdh_member', 'aca4d14498c145ceb5b24ed70776aae2');
DELETE FROM sys_user_role WHERE userId IN ('u1', 'u2', 'u3', 'u4');
INSERT INTO sys_user_role (userId, roleId, jdhid) VALUES
 ('u1', 'r1', 'j1'), ('u2', 'r2', 'j1'), ('u3', 'r2', 'j2'), ('u4', 'r3', NULL);
DELETE FROM activity_user_scope WHERE groupId = 'g1';
INSERT INTO activity_user_scope (groupId, userId) VALUES ('g1', 'u3'), ('g1', 'u4');
REPLACE INTO jdh_jdhxx (id, jdhallname) VALUES ('j1', 'First teachers congress');
