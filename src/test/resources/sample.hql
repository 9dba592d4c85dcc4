CREATE TEMPORARY FUNCTION match_regular AS 'zalroNor.MatchRegular';
SELECT match_regular(array(action, genre, uid), 'play_log')
FROM (SELECT stack(3, 'play', 'rock', 'notlogin', 'play', 'jazz', 'u1', 'stop', 'rock', 'u2') AS (action, genre, uid)) t;
