/*
 * Stand-in of the hook framework's (Xposed API) XSharedPreferences: reads the preference XML file that Android's
 * SharedPreferences writes for another package. The directory is the setting xposed.prefs.dir (a system property)
 * or else Android's /data/data/<package>/shared_prefs; the file is read again on each reload.
 */
package de.robv.android.xposed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XSharedPreferences {
    private final String packageName;
    private final String prefFileName;
    private Map<String, String> values = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        this.packageName = packageName;
        this.prefFileName = prefFileName;
        reload();
    }

    private File file() {
        String dir = System.getProperty("xposed.prefs.dir", "/data/data/" + packageName + "/shared_prefs");
        return new File(dir, prefFileName + ".xml");
    }

    public boolean makeWorldReadable() {
        File file = file();
        return file.exists() && file.setReadable(true, false);
    }

    public synchronized void reload() {
        Map<String, String> read = new HashMap<>();
        File file = file();
        if (file.isFile()) {
            try {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                        .getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i) instanceof Element) {
                        Element entry = (Element) nodes.item(i);
                        read.put(entry.getAttribute("name"), entry.getAttribute("value"));
                    }
                }
            } catch (Exception e) {
                XposedBridge.log("XSharedPreferences: cannot read " + file + ": " + e);
            }
        }
        values = read;
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        String value = values.get(key);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }
}
