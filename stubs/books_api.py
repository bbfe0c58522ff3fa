#!/usr/bin/env python3
"""Stand-in for the two web APIs that Reader's Den calls and that can't be reached here: the
New York Times Books API's best-seller lists and the Google Books API's volumes. It answers the
paths, query forms and JSON fields that the app reads, computing each answer from the request and
the catalog.json beside it; covers are the placeholder cover.png.

    python3 stubs/books_api.py [PORT]     (no PORT or 0: a free port; it prints where it listens)

Run the app against it with the JVM system property readersden.api set to that address."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalog.json")) as f:
    CATALOG = json.load(f)
with open(os.path.join(HERE, "cover.png"), "rb") as f:
    COVER = f.read()
BOOKS = {book["id"]: book for book in CATALOG["books"]}
VOLUME_FIELDS = ("title", "authors", "publisher", "publishedDate", "description", "pageCount",
                 "categories", "averageRating", "ratingsCount", "previewLink")
LISTS = "/svc/books/v2/lists/"
VOLUMES = "/books/v1/volumes"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        base = "http://" + self.headers["Host"]
        if url.path.startswith(LISTS) and url.path.endswith(".json"):
            entries = CATALOG["lists"].get(url.path[len(LISTS):-len(".json")])
            if entries is not None:
                return self.json({"results": [best_seller(entry, base)
                                              for entry in sorted(entries, key=lambda e: e["rank"])]})
        elif url.path == VOLUMES:
            query = parse_qs(url.query).get("q", [""])[0]
            items = [volume(book, base) for book in CATALOG["books"] if matches(book, query)]
            return self.json(dict(totalItems=len(items), **({"items": items} if items else {})))
        elif url.path.startswith(VOLUMES + "/") and url.path[len(VOLUMES) + 1:] in BOOKS:
            return self.json(volume(BOOKS[url.path[len(VOLUMES) + 1:]], base))
        elif url.path in (cover_url(book, "") for book in CATALOG["books"] if book.get("cover")):
            return self.send(200, "image/png", COVER)
        self.send(404, "application/json", b'{"error": "not found"}')

    def json(self, body):
        self.send(200, "application/json; charset=utf-8", json.dumps(body).encode())

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def cover_url(book, base):
    return base + "/covers/" + book["id"] + ".png"


def best_seller(entry, base):
    book = BOOKS[entry["id"]]
    details = {"primary_isbn13": book["isbn13"], "title": book["title"],
               "author": " and ".join(book["authors"])}
    if "description" in book:
        details["description"] = book["description"]
    if book.get("cover"):
        details["book_image"] = cover_url(book, base)
    return {"rank": entry["rank"], "weeks_on_list": entry["weeks_on_list"], "book_details": [details]}


def volume(book, base):
    info = {field: book[field] for field in VOLUME_FIELDS if field in book}
    if book.get("cover"):
        info["imageLinks"] = {"thumbnail": cover_url(book, base)}
    return {"id": book["id"], "selfLink": base + VOLUMES + "/" + book["id"], "volumeInfo": info}


def matches(book, query):
    """isbn:<digits> finds that ISBN; other words must all stand in the title or the authors."""
    if query.startswith("isbn:"):
        return book["isbn13"] == query[len("isbn:"):]
    text = " ".join([book["title"]] + book["authors"]).lower()
    words = query.lower().split()
    return bool(words) and all(word in text for word in words)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
