/*
 * Buffers Change records in memory and writes them in batches to a history table in SQL, one table
 * per Changeable class. The constructor picks the table name and creates the table. saveChange
 * appends to a synchronized list and, once 250 entries are held, calls pushChanges, which can also
 * be called directly. pushChanges schedules a task that copies the buffered changes into one
 * multi-row insert and clears the list, both under the list's lock, then runs the insert outside
 * that lock.
 */
package net.drasavel.core.arhitecture.changeabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;

import org.jooq.DSLContext;
import org.jooq.InsertValuesStep5;
import org.jooq.Record;
import org.jooq.impl.DSL;

/**
 * Здесь хранится таблица и соответствующие методы для хранения изменений
 */

public class ChangeableTable {

    private static final Logger log = Logger.getLogger(ChangeableTable.class.getName());
    /**
     * Fixed at construction: for a class named Foo this is "Foo_change_history" when common,
     * otherwise the current server name is prefixed, e.g. "lobby_Foo_change_history".
     */
    private final String CHANGEABLE_TABLE_NAME;
    private static final int BUFFER_SIZE = 250;

    /**
     * Single adds are synchronized by the wrapper, but iterating it needs a manual lock on the
     * list itself, as pushChanges takes.
     */
    private final List<Change> changes = Collections.synchronizedList(new ArrayList<>());

    public ChangeableTable(Class<? extends Changeable> clazz, boolean common) {
        if (common) {
            CHANGEABLE_TABLE_NAME = clazz.getSimpleName() + "_change_history";
        } else  {
            CHANGEABLE_TABLE_NAME = ServerUtils.CURRENT_SERVER_NAME + "_" + clazz.getSimpleName() + "_change_history";
        }

        // Runs in the constructor, so the table exists before any push can insert into it.
        initTable();
    }


    /**
     * Creates the table only when it is absent, so an existing table keeps its old columns. The
     * id_change and date columns are filled by the database on insert.
     */
    private void initTable() {
        SQL.getSlaveJooq().execute("CREATE TABLE IF NOT EXISTS `" + CHANGEABLE_TABLE_NAME + "` (" +
                "  `id_change` int(16) NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                "  `id_base` int(16) NOT NULL," +
                "  `id_changer` int(16) NOT NULL," +
                "  `change_type` int(3) NOT NULL," +
                "  `old_value` varchar(150) NOT NULL," +
                "  `new_value` varchar(150) NOT NULL," +
                "  `date` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
    }

    public void saveChange(Change change) {
        changes.add(change);

        // Checked after every add, so until a scheduled task clears the list, each further save
        // schedules another push.
        if (changes.size() >= BUFFER_SIZE) {
            pushChanges();
        }
    }

    public void pushChanges() {
        // Logged before the empty check, so a flush with nothing to write still produces a log
        // line.
        log.info("Сохраняем историю изменений `" + CHANGEABLE_TABLE_NAME + "`, количество: " + changes.size());

        if (changes.isEmpty())
            return;

        try {
            AsyncScheduler.run(() -> {
                DSLContext create = SQL.getSlaveJooq();
                // Each values() call below appends one row to this same statement, so the whole
                // buffer is sent as a single INSERT.
                InsertValuesStep5<Record, Object, Object, Object, Object, Object> insert = create
                        .insertInto(DSL.table(DSL.name(CHANGEABLE_TABLE_NAME)),
                                DSL.field("id_base"),
                                DSL.field("id_changer"),
                                DSL.field("change_type"),
                                DSL.field("old_value"),
                                DSL.field("new_value")
                        );
                // the list is filled from other threads while this task runs
                synchronized (changes) {
                    // a task scheduled by an earlier save may have written them already
                    if (changes.isEmpty()) return;
                    for (Change change : changes) {
                        try {
                            // A change whose getters throw is logged and left out; the remaining
                            // changes are still added.
                            insert.values(
                                    change.getIdBase(),
                                    change.getIdChanger(),
                                    change.getChangeType(),
                                    change.getOldValue(),
                                    change.getNewValue()
                            );
                        } catch (Exception ex) {
                            log.severe("Ошибка в цикле при обработке change: " + change);
                            ex.printStackTrace();
                        }
                    }

                    // Changes saved after this point stay in the list for the next push.
                    changes.clear();
                }
                // Runs outside the lock so saving threads do not wait on the database; the list is
                // already cleared, so a failed execute does not put the changes back.
                insert.execute();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
