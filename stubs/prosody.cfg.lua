-- Debian's prosody, the real XMPP server that the tests and the example sign in to.
-- xmpp-server.sh beside this file sets LIFE_PROSODY_DATA to a folder of the project's.
run_as_root = true
data_path = ENV_LIFE_PROSODY_DATA
pidfile = ENV_LIFE_PROSODY_DATA .. "/prosody.pid"
log = { info = ENV_LIFE_PROSODY_DATA .. "/prosody.log" }
certificates = ENV_LIFE_PROSODY_DATA -- none: no TLS here

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

modules_enabled = { "roster", "saslauth", "disco", "presence", "ping", "vcard", "posix" }
modules_disabled = { "s2s", "tls" }

VirtualHost "localhost"
