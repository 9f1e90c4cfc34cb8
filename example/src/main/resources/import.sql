insert into roles (id, code) values (1, 'ROLE_ADMIN')
insert into roles (id, code) values (2, 'ROLE_USER')
insert into users (id, username, password, enabled, email, first_name, last_name, last_password_change_date) values (1, 'admin', '21232f297a57a5a743894a0e4a801fc3', true, 'admin@localhost', 'Site', 'Administrator', current_timestamp)
insert into user_roles (user_id, role_id) values (1, 1)
