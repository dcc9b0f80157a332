package cn.lornefen.home;

/** One home page tile: kind is "files", "nas", "home" or "web". */
final class Site {
    final String id;
    final String title;
    final String url;
    final String kind;

    Site(String id, String title, String url, String kind) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.kind = kind;
    }
}
