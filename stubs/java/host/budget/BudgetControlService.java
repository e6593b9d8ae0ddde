// Stand-in (not the outside service itself): a small working replacement of the budget-control service of
// another product that BudgetCtrlHelper calls (BgControlService.requestBudget/returnBudget and the adjust
// interface). It keeps balances per dimension in memory, read from the data file's `budget` section.
package host.budget;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import host.Host;

/**
 * Budget balances per dimension (budget item, organisation, period, project). A row resolves to the
 * balance of its own project, else to the organisation's pool (project 0), a month period ("yyyy-MM")
 * before a year ("yyyy"). Occupations are held per budget record, adjusts (moves from the pool to the
 * project) per bill. Every call answers null when accepted, else the reason of the refusal, and adds a
 * trace line with the balances after it.
 */
public final class BudgetControlService {

    /** A row handed to the service: its dimension and amount. */
    public record Row(long item, long org, Date period, long project, BigDecimal amount) {
    }

    private record Key(long item, long org, String period, long project) {
        @Override
        public String toString() {
            return "预算项 " + item + "、组织 " + org + "、期间 " + period + "、项目 " + project;
        }
    }

    private static final Map<Key, BigDecimal> budget = new LinkedHashMap<>();
    private static final Map<Key, BigDecimal> occupied = new HashMap<>();
    private static final Set<Key> preset = new HashSet<>();
    private static final Map<String, Map<Key, BigDecimal>> occupations = new HashMap<>();
    private static final Map<String, Map<Key, BigDecimal>> adjusts = new HashMap<>();

    private BudgetControlService() {
    }

    /** Starts a run: the balances of the data file's `budget` section, nothing occupied or adjusted. */
    public static synchronized void reload() {
        budget.clear();
        occupied.clear();
        preset.clear();
        occupations.clear();
        adjusts.clear();
        for (JsonNode node : Host.section("budget")) {
            Key key = new Key(node.path("item").asLong(), node.path("org").asLong(), node.path("period").asText(),
                    node.path("project").asLong());
            budget.merge(key, new BigDecimal(node.path("amount").asText("0")), BigDecimal::add);
            preset.add(key);
        }
    }

    /** The available balance (amount less occupied) of the balance a row of this dimension resolves to. */
    public static synchronized BigDecimal available(long item, long org, Date period, long project) {
        return available(resolve(item, org, period, project));
    }

    /**
     * Occupies the rows under the record, in place of what the record held. With control on, a row that
     * takes a balance below zero refuses the whole request and nothing changes.
     */
    public static synchronized String request(String entity, long recordId, String operation, boolean control, List<Row> rows) {
        String holder = entity + " " + recordId;
        Map<Key, BigDecimal> old = occupations.remove(holder);
        apply(occupied, old, BigDecimal.ONE.negate());
        Map<Key, BigDecimal> taken = new LinkedHashMap<>();
        String reason = null;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            Key key = resolve(row.item(), row.org(), row.period(), row.project());
            taken.merge(key, row.amount(), BigDecimal::add);
            occupied.merge(key, row.amount(), BigDecimal::add);
            BigDecimal left = available(key);
            if (control && reason == null && left.signum() < 0) {
                reason = String.format("第%d行预算余额不足：%s 需占用 %s，可用 %s，差额 %s。", i + 1, key,
                        text(row.amount()), text(left.add(row.amount())), text(left.negate()));
            }
        }
        Set<Key> touched = keys(old, taken);
        if (reason != null) {
            apply(occupied, taken, BigDecimal.ONE.negate());
            apply(occupied, old, BigDecimal.ONE);
            taken = old;
        }
        if (taken != null && !taken.isEmpty()) {
            occupations.put(holder, taken);
        }
        trace("request " + holder + " " + operation, reason, touched);
        return reason;
    }

    /** Gives back all that the record occupies. */
    public static synchronized String returnBudget(String entity, long recordId, String operation) {
        String holder = entity + " " + recordId;
        Map<Key, BigDecimal> old = occupations.remove(holder);
        apply(occupied, old, BigDecimal.ONE.negate());
        trace("return " + holder + " " + operation, null, keys(old, null));
        return null;
    }

    /**
     * The adjust interface: "submit" and "audit" move each row's amount from the pool of its item,
     * organisation and period to its project, in place of an earlier adjust of the same bill; "unaudit"
     * reverses the bill's adjust. Refused, with nothing changed, when a balance that gives to a row would go
     * below zero; a withdrawal is never refused for what is occupied.
     */
    public static synchronized String adjust(String entity, String billNo, String action, List<Row> rows) {
        String holder = entity + " " + billNo;
        Map<Key, BigDecimal> old = adjusts.remove(holder);
        apply(budget, old, BigDecimal.ONE.negate());
        String reason = null;
        Map<Key, BigDecimal> moved = new LinkedHashMap<>();
        if (!"unaudit".equals(action)) {
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                Key pool = resolve(row.item(), row.org(), row.period(), 0L);
                Key to = new Key(pool.item(), pool.org(), pool.period(), row.project());
                budget.merge(pool, row.amount().negate(), BigDecimal::add);
                budget.merge(to, row.amount(), BigDecimal::add);
                moved.merge(pool, row.amount().negate(), BigDecimal::add);
                moved.merge(to, row.amount(), BigDecimal::add);
                Key giver = row.amount().signum() < 0 ? to : pool;
                BigDecimal left = available(giver);
                if (reason == null && left.signum() < 0) {
                    reason = String.format("第%d行可调剂余额不足：%s 需调剂 %s，可用 %s，差额 %s。", i + 1, giver,
                            text(row.amount().abs()), text(left.add(row.amount().abs())), text(left.negate()));
                }
            }
        }
        Set<Key> touched = keys(old, moved);
        if (reason != null) {
            apply(budget, moved, BigDecimal.ONE.negate());
            apply(budget, old, BigDecimal.ONE);
            moved = old;
        } else if (old != null) {
            // what stays occupied on a balance that the withdrawal dropped counts against the balance its rows
            // resolve to from then on
            for (Key gone : old.keySet()) {
                if (!budget.containsKey(gone) && occupied.containsKey(gone)) {
                    Key to = resolve(gone.item(), gone.org(), gone.period(), gone.project());
                    occupied.merge(to, occupied.remove(gone), BigDecimal::add);
                    for (Map<Key, BigDecimal> held : occupations.values()) {
                        BigDecimal amount = held.remove(gone);
                        if (amount != null) {
                            held.merge(to, amount, BigDecimal::add);
                        }
                    }
                    touched.add(to);
                }
            }
        }
        if (moved != null && !moved.isEmpty()) {
            adjusts.put(holder, moved);
        }
        trace("adjust " + holder + " " + action, reason, touched);
        return reason;
    }

    private static Key resolve(long item, long org, Date period, long project) {
        return resolve(item, org, period == null ? "" : new SimpleDateFormat("yyyy-MM").format(period), project);
    }

    // month: "yyyy-MM", or "yyyy" where only the year is known
    private static Key resolve(long item, long org, String month, long project) {
        String year = month.length() > 4 ? month.substring(0, 4) : month;
        for (long p : project == 0L ? new long[]{0L} : new long[]{project, 0L}) {
            for (String per : new String[]{month, year}) {
                Key key = new Key(item, org, per, p);
                if (budget.containsKey(key)) {
                    return key;
                }
            }
        }
        return new Key(item, org, year, project);
    }

    private static BigDecimal available(Key key) {
        return budget.getOrDefault(key, BigDecimal.ZERO).subtract(occupied.getOrDefault(key, BigDecimal.ZERO));
    }

    // Adds the amounts times the sign; a balance an adjust made, once back at zero, is dropped so that
    // its rows resolve to the pool again.
    private static void apply(Map<Key, BigDecimal> target, Map<Key, BigDecimal> amounts, BigDecimal sign) {
        if (amounts == null) {
            return;
        }
        for (Map.Entry<Key, BigDecimal> e : amounts.entrySet()) {
            BigDecimal sum = target.getOrDefault(e.getKey(), BigDecimal.ZERO).add(e.getValue().multiply(sign));
            if (sum.signum() == 0 && (target == occupied || !preset.contains(e.getKey()))) {
                target.remove(e.getKey());
            } else {
                target.put(e.getKey(), sum);
            }
        }
    }

    private static Set<Key> keys(Map<Key, BigDecimal> before, Map<Key, BigDecimal> after) {
        Set<Key> keys = new LinkedHashSet<>();
        if (before != null) {
            keys.addAll(before.keySet());
        }
        if (after != null) {
            keys.addAll(after.keySet());
        }
        return keys;
    }

    private static void trace(String call, String reason, Set<Key> keys) {
        List<String> balances = new ArrayList<>();
        for (Key key : keys) {
            balances.add(key + "：预算 " + text(budget.getOrDefault(key, BigDecimal.ZERO)) + "，占用 "
                    + text(occupied.getOrDefault(key, BigDecimal.ZERO)) + "，可用 " + text(available(key)));
        }
        Host.trace("budget " + call + (reason == null ? " accepted" : " refused: " + reason)
                + (balances.isEmpty() ? "" : " | " + String.join(" | ", balances)));
    }

    private static String text(BigDecimal amount) {
        return amount.signum() == 0 ? "0" : amount.stripTrailingZeros().toPlainString();
    }
}
