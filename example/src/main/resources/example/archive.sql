MERGE INTO member (member_id, name) KEY (member_id) VALUES (1, 'archive');
