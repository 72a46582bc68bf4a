/*
 * Tests the admin side of /storageworkbench: the status report, reload, range editing, error
 * replies and tab completion. Each test starts a fresh Harness in a JUnit temp directory, feeds it
 * script lines and compares the printed lines. Lines prefixed "console" answer as [Console], and
 * the others answer as Steve. Range changes are checked in the replies and also in the config.yml
 * written under plugins/StorageWorkbench. Steve gets storageworkbench.admin only after a "perm ...
 * on" line.
 */
package dev.ans.minecraft.storageworkbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandTest {
    @TempDir
    Path root;

    @Test
    void statusAnswersVersionRangeSessionsAndTheTableInSight() throws Exception {
        Harness harness = new Harness(this.root);
        // Adds an expanded storage at 2 65 1 with two stacks and aims Steve at the table, so
        // status has a target: the vanilla chest at 3 64 0 plus this storage, whose OAK_LOG and
        // STONE fill 2 item slots.
        harness.run("expanded 2 65 1 9", "put 2 65 1 OAK_LOG 3", "put 2 65 1 STONE 1", "look 2 64 0");

        // Without the admin permission, status answers only the no-permission line.
        assertEquals(List.of("[Steve] StorageWorkbench: no permission."), harness.run("/storageworkbench status"));
        // Once admin is granted, a bare /storageworkbench prints the same block as status. No
        // crafting session is active because the table was only looked at, not used.
        assertEquals(
            List.of(
                "[Steve] StorageWorkbench 1.0.0: enabled",
                "[Steve] Range: north=5, south=5, east=5, west=5, up=5, down=0",
                "[Steve] Active crafting sessions: 0",
                "[Steve] ExpandedChests integration: true",
                "[Steve] Target crafting table storage: 1 vanilla chest block(s), 1 expanded chest(s), 2 expanded item slot(s)."
            ),
            harness.run("perm storageworkbench.admin on", "/storageworkbench")
        );
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        Harness harness = new Harness(this.root);
        Path config = this.root.resolve("plugins/StorageWorkbench/config.yml");
        // Edits the config text on disk, so the reply proves reload reads north 9 from the file
        // rather than keeping the value in memory.
        Files.writeString(config, Files.readString(config).replace("north: 5", "north: 9"));

        assertEquals(
            List.of("[Console] StorageWorkbench reloaded. Current range: north=9, south=5, east=5, west=5, up=5, down=0"),
            harness.run("console /storageworkbench reload")
        );
    }

    @Test
    void rangeActionsAreSavedAtOnceAndKeptAcrossReload() throws Exception {
        Harness harness = new Harness(this.root);
        // "horizontal" sets north, south, east and west together and leaves up and down alone.
        // "set" accepts the one-letter u and the upper-case WEST. Each reply shows the whole range
        // after that change, and reload keeps the edits because they were already written.
        assertEquals(
            List.of(
                "[Console] StorageWorkbench range updated: north=7, south=7, east=7, west=7, up=5, down=0",
                "[Console] StorageWorkbench range updated: north=7, south=7, east=7, west=7, up=3, down=0",
                "[Console] StorageWorkbench range updated: north=7, south=7, east=7, west=2, up=3, down=0",
                "[Console] StorageWorkbench reloaded. Current range: north=7, south=7, east=7, west=2, up=3, down=0"
            ),
            harness.run(
                "console /storageworkbench range horizontal 7",
                "console /storageworkbench range set u 3",
                "console /storageworkbench range set WEST 2",
                "console /storageworkbench reload"
            )
        );
        // The file on disk must already hold the edits, which shows each range action saved at
        // once.
        String saved = Files.readString(this.root.resolve("plugins/StorageWorkbench/config.yml"));
        assertTrue(saved.contains("west: 2") && saved.contains("up: 3"), saved);

        // "default" restores 5 on every side with down 0, and "show" adds the note on world-axis
        // directions.
        assertEquals(
            List.of(
                "[Console] StorageWorkbench range reset: north=5, south=5, east=5, west=5, up=5, down=0",
                "[Console] StorageWorkbench range: north=5, south=5, east=5, west=5, up=5, down=0",
                "[Console] Horizontal directions use world axes: north/south/east/west. Diagonals inside the rectangle are included."
            ),
            harness.run("console /storageworkbench range default", "console /storageworkbench range show")
        );
    }

    @Test
    void rangeErrorsLeaveTheRangeAndAnswerWhy() throws Exception {
        Harness harness = new Harness(this.root);
        // Each bad line answers with its reason. "two" fails as a number before any bounds check,
        // 33 and -1 fall outside 0 to 32, and unknown actions or subcommands get the matching
        // usage line. The final show proves no error changed the defaults.
        assertEquals(
            List.of(
                "[Console] Range must be a whole number.",
                "[Console] Range must be between 0 and 32 blocks.",
                "[Console] Range must be between 0 and 32 blocks.",
                "[Console] Unknown direction: sideways. Use north, south, east, west, up, or down.",
                "[Console] Usage: /storageworkbench range horizontal <blocks>",
                "[Console] Usage: /storageworkbench range set <north|south|east|west|up|down> <blocks>",
                "[Console] Usage: /storageworkbench range show | default | horizontal <blocks> | set <direction> <blocks>",
                "[Console] Usage: /storageworkbench open | status | reload | range",
                "[Console] StorageWorkbench range: north=5, south=5, east=5, west=5, up=5, down=0",
                "[Console] Horizontal directions use world axes: north/south/east/west. Diagonals inside the rectangle are included."
            ),
            harness.run(
                "console /storageworkbench range set north two",
                "console /storageworkbench range horizontal 33",
                "console /storageworkbench range set down -1",
                "console /storageworkbench range set sideways 3",
                "console /storageworkbench range horizontal",
                "console /storageworkbench range set up",
                "console /storageworkbench range widen 3",
                "console /storageworkbench tidy",
                "console /storageworkbench range"
            )
        );
    }

    @Test
    void tabCompletesSubcommandsActionsDirectionsAndNumbers() throws Exception {
        Harness harness = new Harness(this.root);
        // Without admin, only "open" is offered, and range gets no completions.
        assertEquals(List.of("completions: [open]", "completions: []"), harness.run("tab /storageworkbench ", "tab /storageworkbench range "));
        // With admin, completions are filtered by the typed prefix: "r" keeps reload and range,
        // and "s" after set keeps south. "1" keeps 1, 10 and 16 from the number list shown in full
        // for horizontal.
        assertEquals(
            List.of(
                "completions: [open, status, reload, range]",
                "completions: [reload, range]",
                "completions: [show, default, horizontal, set]",
                "completions: [south]",
                "completions: [1, 10, 16]",
                "completions: [0, 1, 2, 3, 4, 5, 8, 10, 16]"
            ),
            harness.run(
                "perm storageworkbench.admin on",
                "tab /storageworkbench ",
                "tab /storageworkbench r",
                "tab /storageworkbench range ",
                "tab /storageworkbench range set s",
                "tab /storageworkbench range set up 1",
                "tab /storageworkbench range horizontal "
            )
        );
    }
}
