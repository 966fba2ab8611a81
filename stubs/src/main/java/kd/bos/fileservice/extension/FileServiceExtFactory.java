/*
 * Stand-in for the host platform (kd.bos), not the platform itself: the attachment file service. A
 * stored url becomes a real path under the base set by the setting fcc.file.base.
 */
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    public static FileServiceExt getAttachFileServiceExt() {
        return new FileServiceExt();
    }

    public static class FileServiceExt {

        public String getRealPath(String url) {
            return url == null ? null : System.getProperty("fcc.file.base", "/attachment/") + url;
        }
    }
}
