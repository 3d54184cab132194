-- The network database that DBOps copies from the asset berlin2. The build runs this file with
-- sqlite3 to make the asset. Values are text; a station that is not on a line holds '' there.
PRAGMA user_version = 1;

-- Stations: stn, name, latitude, longitude, fare zone. stn 1000 and above are the other names a
-- station bears on some lines (see viastn); they stay out of the spinners.
CREATE TEMPORARY TABLE st (stn, name, latitude, longitude, zone);
-- Stops: line code, stop number along the line, station name. Only termini and stations where
-- lines meet are listed; the numbers count every stop, so stop counts stay right.
CREATE TEMPORARY TABLE stop (line, nr, name);
-- Lines: code, name, first and last terminus.
CREATE TEMPORARY TABLE li (line, name, branfrom, branto);
-- Other names: station, line, the name it bears on that line.
CREATE TEMPORARY TABLE via (name, line, vianame);

.read src/main/sql/data.sql

-- A station under another name takes the stop numbers of its main station on the lines it names.
CREATE TEMPORARY VIEW allstop AS SELECT line, nr, name FROM stop
    UNION ALL SELECT s.line, s.nr, v.vianame FROM via AS v JOIN stop AS s ON s.name = v.name AND s.line = v.line;

-- One column per line code, holding the station's stop number on that line.
CREATE TABLE stations AS SELECT CAST(t.stn AS TEXT) AS stn, t.name AS name, CAST(t.latitude AS TEXT) AS latitude,
    CAST(t.longitude AS TEXT) AS longitude, t.zone AS zone, '0' AS x, '0' AS y, 'Y' AS live,
    IFNULL(MAX(CASE s.line WHEN 'a1' THEN CAST(s.nr AS TEXT) END), '') AS a1,
    IFNULL(MAX(CASE s.line WHEN 'b1' THEN CAST(s.nr AS TEXT) END), '') AS b1,
    IFNULL(MAX(CASE s.line WHEN 'c1' THEN CAST(s.nr AS TEXT) END), '') AS c1,
    IFNULL(MAX(CASE s.line WHEN 'd1' THEN CAST(s.nr AS TEXT) END), '') AS d1,
    IFNULL(MAX(CASE s.line WHEN 'e1' THEN CAST(s.nr AS TEXT) END), '') AS e1,
    IFNULL(MAX(CASE s.line WHEN 'e2' THEN CAST(s.nr AS TEXT) END), '') AS e2,
    IFNULL(MAX(CASE s.line WHEN 'f1' THEN CAST(s.nr AS TEXT) END), '') AS f1,
    IFNULL(MAX(CASE s.line WHEN 'g1' THEN CAST(s.nr AS TEXT) END), '') AS g1,
    IFNULL(MAX(CASE s.line WHEN 'h1' THEN CAST(s.nr AS TEXT) END), '') AS h1,
    IFNULL(MAX(CASE s.line WHEN 'i1' THEN CAST(s.nr AS TEXT) END), '') AS i1,
    IFNULL(MAX(CASE s.line WHEN 'j1' THEN CAST(s.nr AS TEXT) END), '') AS j1,
    IFNULL(MAX(CASE s.line WHEN 'k1' THEN CAST(s.nr AS TEXT) END), '') AS k1,
    IFNULL(MAX(CASE s.line WHEN 'k2' THEN CAST(s.nr AS TEXT) END), '') AS k2,
    IFNULL(MAX(CASE s.line WHEN 'k3' THEN CAST(s.nr AS TEXT) END), '') AS k3,
    IFNULL(MAX(CASE s.line WHEN 'l1' THEN CAST(s.nr AS TEXT) END), '') AS l1,
    IFNULL(MAX(CASE s.line WHEN 'm1' THEN CAST(s.nr AS TEXT) END), '') AS m1,
    IFNULL(MAX(CASE s.line WHEN 'n1' THEN CAST(s.nr AS TEXT) END), '') AS n1,
    IFNULL(MAX(CASE s.line WHEN 'o1' THEN CAST(s.nr AS TEXT) END), '') AS o1,
    IFNULL(MAX(CASE s.line WHEN 'o2' THEN CAST(s.nr AS TEXT) END), '') AS o2,
    IFNULL(MAX(CASE s.line WHEN 'o3' THEN CAST(s.nr AS TEXT) END), '') AS o3,
    IFNULL(MAX(CASE s.line WHEN 'p1' THEN CAST(s.nr AS TEXT) END), '') AS p1,
    IFNULL(MAX(CASE s.line WHEN 'q1' THEN CAST(s.nr AS TEXT) END), '') AS q1,
    IFNULL(MAX(CASE s.line WHEN 'q2' THEN CAST(s.nr AS TEXT) END), '') AS q2,
    IFNULL(MAX(CASE s.line WHEN 'r1' THEN CAST(s.nr AS TEXT) END), '') AS r1,
    IFNULL(MAX(CASE s.line WHEN 'r2' THEN CAST(s.nr AS TEXT) END), '') AS r2,
    IFNULL(MAX(CASE s.line WHEN 's1' THEN CAST(s.nr AS TEXT) END), '') AS s1,
    IFNULL(MAX(CASE s.line WHEN 't1' THEN CAST(s.nr AS TEXT) END), '') AS t1,
    IFNULL(MAX(CASE s.line WHEN 't2' THEN CAST(s.nr AS TEXT) END), '') AS t2,
    IFNULL(MAX(CASE s.line WHEN 't3' THEN CAST(s.nr AS TEXT) END), '') AS t3,
    IFNULL(MAX(CASE s.line WHEN 't4' THEN CAST(s.nr AS TEXT) END), '') AS t4,
    IFNULL(MAX(CASE s.line WHEN 't5' THEN CAST(s.nr AS TEXT) END), '') AS t5
    FROM st AS t LEFT JOIN allstop AS s ON s.name = t.name GROUP BY t.stn ORDER BY t.stn;

CREATE TABLE lines AS SELECT l.line AS line, l.name AS name, CAST(f.stn AS TEXT) AS branfrom, CAST(t.stn AS TEXT) AS branto,
    'ON' AS include FROM li AS l JOIN st AS f ON f.name = l.branfrom JOIN st AS t ON t.name = l.branto;

-- Each ordered pair of different lines at each station that both serve.
CREATE TABLE connections AS SELECT a.line AS fline, b.line AS tline, CAST(t.stn AS TEXT) AS constn
    FROM stop AS a JOIN stop AS b ON b.name = a.name AND b.line <> a.line JOIN st AS t ON t.name = a.name;

CREATE TABLE viastn AS SELECT CAST(m.stn AS TEXT) AS stn, v.line AS line, CAST(o.stn AS TEXT) AS viastn
    FROM via AS v JOIN st AS m ON m.name = v.name JOIN st AS o ON o.name = v.vianame;
