"""Stand-in for the camera API (api.roadcam.example): serves layout.json from boxes.json and each camera's
picture from images/, only to a token that matches the secret that CheckpointBL derives.
The app's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so the app's URLs stay as written.
Usage: python3 server.py [port]   (default 8089)"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
HOST = 'api.roadcam.example'


def secret():
    # The same derivation as CheckpointBL.secret().
    salt = 'SALT0'
    value = 7
    for char in salt:
        value = value * 31 + ord(char)
    return hashlib.sha256((salt + str(value)).encode()).hexdigest()


SECRET = secret()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if (url.hostname or self.headers.get('Host', '').split(':')[0]) != HOST:
            return self.answer(502, 'text/plain', b'only ' + HOST.encode() + b' is served here')
        parts = url.path.strip('/').split('/')
        if parts == ['layout.json']:
            with open(os.path.join(HERE, 'boxes.json'), 'rb') as f:
                return self.answer(200, 'application/json', f.read())
        if len(parts) == 4 and parts[0] == 'camera':
            camera, challenge, token = parts[1:]
            image = os.path.join(HERE, 'images', os.path.basename(camera) + '.png')
            if not os.path.isfile(image):
                return self.answer(404, 'text/plain', b'unknown camera')
            if token != hashlib.sha256((challenge + SECRET).encode()).hexdigest():
                return self.answer(403, 'text/plain', b'bad token')
            with open(image, 'rb') as f:
                return self.answer(200, 'image/png', f.read())
        self.answer(404, 'text/plain', b'not found')

    def answer(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        sys.stderr.write('camera stand-in: ' + (format % args) + '\n')


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
