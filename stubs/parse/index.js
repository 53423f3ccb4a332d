// Stand-in for the app's Parse backend: parse-server from npm on PostgreSQL, with the URL, app id and client key
// that the app's string settings (src/main/res/values/strings.xml) name, and the cloud functions of cloud.js.
// Usage: node index.js   (PostgreSQL at $DATABASE_URI; stubs/with-stand-ins.sh starts both)
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');

const strings = fs.readFileSync(path.join(__dirname, '../../src/main/res/values/strings.xml'), 'utf8');
const setting = (name) => strings.match(new RegExp(`<string name="${name}"[^>]*>([^<]*)<`))[1];
const serverURL = new URL(setting('parse_server_url'));

ParseServer.startApp({
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/postgres',
  appId: setting('parse_app_id'),
  clientKey: setting('parse_client_key'),
  masterKey: process.env.PARSE_MASTER_KEY || 'checkpointsg-master-key',
  serverURL: serverURL.href.replace(/\/$/, ''),
  port: Number(serverURL.port),
  mountPath: serverURL.pathname.replace(/\/$/, ''),
  cloud: path.join(__dirname, 'cloud.js'),
  enableAnonymousUsers: true,
  schema: {
    definitions: [
      {
        className: 'Location',
        fields: {
          latitude: { type: 'Number' },
          longitude: { type: 'Number' },
          speed: { type: 'Number' },
          user: { type: 'Pointer', targetClass: '_User' },
          distanceToWoodlands: { type: 'Number' },
          distanceToTuas: { type: 'Number' },
          appBuild: { type: 'String' },
          appVersion: { type: 'String' },
          platform: { type: 'String' },
        },
        classLevelPermissions: { create: { requiresAuthentication: true } },
      },
    ],
  },
});
