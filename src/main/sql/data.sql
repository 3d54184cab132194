INSERT INTO st VALUES
(1, 'Alexanderplatz', 52.5219, 13.4132, 'A'),
(2, 'Kaiserdamm', 52.5101, 13.2819, 'A'),
(3, 'Gesundbrunnen', 52.5486, 13.3883, 'A'),
(1000, 'Messe Nord/ICC', 52.5075, 13.2837, 'A');
INSERT INTO stop VALUES ('b1', 1, 'Alexanderplatz'), ('b1', 10, 'Kaiserdamm'), ('m1', 22, 'Kaiserdamm'), ('m1', 1, 'Gesundbrunnen'), ('n1', 7, 'Kaiserdamm'), ('n1', 1, 'Gesundbrunnen');
INSERT INTO li VALUES ('b1', 'U2', 'Alexanderplatz', 'Kaiserdamm'), ('m1', 'S41', 'Gesundbrunnen', 'Gesundbrunnen'), ('n1', 'S42', 'Gesundbrunnen', 'Gesundbrunnen');
INSERT INTO via VALUES ('Kaiserdamm', 'm1', 'Messe Nord/ICC'), ('Kaiserdamm', 'n1', 'Messe Nord/ICC');
