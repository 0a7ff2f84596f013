create table city (id integer primary key, name text, country text);
insert into city (id, name, country) values (1, 'São Paulo', 'BR');
insert into city (id, name, country) values (2, 'Lisboa', 'PT');
insert into city (id, name, country) values (3, 'Porto', null);
