/*
 * Stand-in for the host platform (kd.bos), not the platform itself: reads the entity metadata of
 * the platform (metadata/bos.entities) and of the fcc app (metadata/fcc.entities) from the class
 * path. The format is described at the top of metadata/fcc.entities.
 */
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.exception.KDBizException;

public final class Metadata {

    private static final String[] FILES = {"metadata/bos.entities", "metadata/fcc.entities"};
    private static Map<String, DynamicObjectType> entities;

    private Metadata() {
    }

    public static synchronized Collection<DynamicObjectType> entities() {
        if (entities == null) {
            Map<String, DynamicObjectType> all = new LinkedHashMap<>();
            for (String file : FILES) {
                try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(file)) {
                    if (in == null) {
                        throw new KDBizException("missing " + file);
                    }
                    parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), all);
                } catch (IOException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
            entities = all;
        }
        return entities.values();
    }

    public static DynamicObjectType type(String entity) {
        entities();
        DynamicObjectType type = entities.get(entity);
        if (type == null) {
            throw new KDBizException("unknown entity " + entity);
        }
        return type;
    }

    private static void parse(BufferedReader in, Map<String, DynamicObjectType> out) throws IOException {
        Deque<DynamicObjectType> open = new ArrayDeque<>();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            DynamicObjectType parent = open.peek();
            if ("entity".equals(t[0])) {
                DynamicObjectType type = new DynamicObjectType(t[1], t.length > 2 ? t[2] : "t_" + t[1], "fid", null);
                out.put(t[1], type);
                open.clear();
                open.push(type);
            } else if ("end".equals(t[0])) {
                open.pop();
            } else if ("entry".equals(t[0])) {
                DynamicObjectType items = new DynamicObjectType(t[1], t.length > 2 ? t[2] : parent.getTable() + "_" + t[1],
                        parent.getParentColumn() == null ? "fentryid" : "fdetailid", parent.getPkColumn());
                parent.addProperty(new Property(t[1], "entry", null, null, items));
                open.push(items);
            } else if ("multi".equals(t[1])) {
                DynamicObjectType items = new DynamicObjectType(t[0], t.length > 3 ? t[3] : parent.getTable() + "_" + t[0],
                        "fpkid", parent.getPkColumn());
                items.addProperty(new Property("fbasedataid", "ref", "fbasedataid", t[2], null));
                parent.addProperty(new Property(t[0], "multi", null, t[2], items));
            } else if ("ref".equals(t[1])) {
                parent.addProperty(new Property(t[0], "ref", t.length > 3 ? t[3] : "f" + t[0] + "id", t[2], null));
            } else {
                parent.addProperty(new Property(t[0], t[1], t.length > 2 ? t[2] : "f" + t[0], null, null));
            }
        }
    }
}
