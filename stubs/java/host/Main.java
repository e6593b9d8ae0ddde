// Part of the host stand-in (not the platform itself): the console start that plays the host's part.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * The start: {@code host.Main <data.json>} loads the preset rows, then the data file's rows, runs each of its
 * steps through the operation pipeline and prints what each step did.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.Main <data.json>");
            System.exit(2);
        }
        List<StepResult> steps = run(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
        int n = 1;
        for (StepResult step : steps) {
            print(n++, step);
        }
    }

    /** Runs a data file on a fresh store and returns what each step did; the store keeps the end state. */
    public static List<StepResult> run(String dataJson) throws IOException {
        JsonNode root = Values.MAPPER.readTree(dataJson);
        Store.reset();
        Messages.clear();
        Host.begin(root);
        JsonNode user = root.path("user");
        RequestContext.set(new RequestContext(user.path("id").asLong(1L), user.path("name").asText("")));
        // stand-ins that read the data file
        host.budget.BudgetControlService.reload();
        loadPresets();
        Iterator<Map.Entry<String, JsonNode>> data = root.path("data").fields();
        while (data.hasNext()) {
            Map.Entry<String, JsonNode> e = data.next();
            for (JsonNode row : e.getValue()) {
                Store.get().put(toObject(EntityMetadataCache.getDataEntityType(e.getKey()), row, null));
            }
        }
        List<StepResult> results = new ArrayList<>();
        for (JsonNode step : root.path("steps")) {
            String entity = step.path("entity").asText();
            List<DynamicObject> bills = new ArrayList<>();
            for (JsonNode id : step.path("ids")) {
                DynamicObject bill = Store.get().find(entity, id.asLong());
                if (bill == null) {
                    throw new IllegalArgumentException("no " + entity + " with id " + id.asLong());
                }
                bills.add(bill);
            }
            for (JsonNode row : step.path("bills")) {
                DynamicObject bill = toObject(EntityMetadataCache.getDataEntityType(entity), row, new HashMap<>());
                // a new bill has its id, and its entry rows their seq, before any plug-in runs
                Store.get().assignIds(bill);
                bills.add(bill);
            }
            results.add(Pipeline.run(entity, step.path("operation").asText(), bills));
        }
        return results;
    }

    /** The preset rows of src/main/resources/data/&lt;entity&gt;.json. */
    private static void loadPresets() throws IOException {
        URL dir = Main.class.getClassLoader().getResource("data");
        if (dir == null) {
            return;
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(Paths.get(dir.toURI()))) {
            list.filter(p -> p.toString().endsWith(".json")).sorted().forEach(files::add);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        for (Path file : files) {
            String entity = file.getFileName().toString().replace(".json", "");
            try (InputStream in = Files.newInputStream(file)) {
                for (JsonNode row : Values.MAPPER.readTree(in)) {
                    Store.get().put(toObject(EntityMetadataCache.getDataEntityType(entity), row, null));
                }
            }
        }
    }

    /**
     * A row of a data file as an object of the type: entries as rows, references as ids, resolved within the
     * scope given (null: each read loads anew).
     */
    static DynamicObject toObject(DynamicObjectType type, JsonNode row, Map<String, DynamicObject> scope) {
        DynamicObject obj = new DynamicObject(type);
        obj.setLoadScope(scope);
        Iterator<Map.Entry<String, JsonNode>> it = row.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            String name = f.getKey().toLowerCase();
            JsonNode v = f.getValue();
            String kind = type.kindOf(name);
            if ("entry".equals(kind) || v.isArray()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (JsonNode r : v) {
                    rows.add(toObject(rows.getDynamicObjectType(), r, scope));
                }
            } else if ("localetext".equals(kind) && v.isObject()) {
                LocaleString text = new LocaleString(v.path("zh_CN").asText(null));
                text.setLocaleValue_zh_TW(v.path("zh_TW").asText(null));
                text.setLocaleValue_en(v.path("en").asText(null));
                obj.set(name, text);
            } else if (v.isObject()) {
                obj.set(name, v.path("id").asLong());
            } else {
                obj.set(name, plain(v));
            }
        }
        return obj;
    }

    private static Object plain(JsonNode v) {
        if (v.isNull() || v.isMissingNode()) {
            return null;
        }
        if (v.isIntegralNumber()) {
            return v.asLong();
        }
        if (v.isNumber()) {
            return new BigDecimal(v.asText());
        }
        if (v.isBoolean()) {
            return v.asBoolean();
        }
        return v.asText();
    }

    private static void print(int n, StepResult step) {
        System.out.println("== step " + n + ": " + step.entity + " " + step.operation);
        for (BillResult b : step.bills) {
            String no = b.bill.getString("billno");
            System.out.println("bill " + b.id + (no == null ? "" : " (" + no + ")") + ": " + (b.passed ? "passed" : "failed"));
            b.errors.forEach(m -> System.out.println("  error: " + m));
            b.warnings.forEach(m -> System.out.println("  warning: " + m));
            b.messages.forEach(m -> System.out.println("  message: " + m));
        }
        if (step.cancel != null) {
            System.out.println("cancelled: " + step.cancel);
        }
        if (step.exception != null) {
            System.out.println("exception: " + step.exception);
        }
        step.trace.forEach(System.out::println);
        step.changes.forEach(System.out::println);
        System.out.println();
    }
}
