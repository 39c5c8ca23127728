/*
 * Checks the stored rooms against each other and against the shaft's corridors. readRooms loads
 * each of the 30 rooms once. loadRoom gives its grid of rows by 40 columns of 8 px. loadMap is
 * first called with nulls for a header word, whose bit fields give the counts of lifts, robots and
 * pickups. It is then called again to fill arrays of exactly those sizes. The tests read further
 * bit fields from those entries to check floors, entries, robot paths, lift stops, the control
 * room and the save's size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped rooms, read through MissionCanvas.loadRoom and loadMap as LevelCanvas reads them. */
public class RoomDataTest {

    /**
     * These arrays are indexed by room number 0-29 and filled only by readRooms.
     */
    private static final byte[][][] grids = new byte[30][][];
    private static final int[] headers = new int[30];
    private static final int[][] robots = new int[30][];
    private static final short[][] pickups = new short[30][];
    private static final short[][] lifts = new short[30][];

    @BeforeClass
    public static void readRooms() throws Exception {
        Phone.start();
        for (int k = 0; k < 30; k++) {
            grids[k] = MissionCanvas.loadRoom(k);
            headers[k] = MissionCanvas.loadMap(k, null, null, null, null);
            // Header bits 11-13 count the lifts (at most 7), bits 14-17 the robots and bits 18-21
            // the pickups (at most 15 each).
            lifts[k] = new short[bits(headers[k], 11, 3)];
            robots[k] = new int[bits(headers[k], 14, 4)];
            pickups[k] = new short[bits(headers[k], 18, 4)];
            MissionCanvas.loadMap(k, new byte[4][8], lifts[k], robots[k], pickups[k]);
        }
    }

    /**
     * This reads an unsigned field of count bits starting at bit pos.
     */
    private static int bits(int word, int pos, int count) {
        return Sprite.extractBits(word, pos, count, false);
    }

    /** 'U' or 'L' for the half of the shaft's corridor beside the room's side, '-' for none. */
    private static char[][] sides() throws Exception {
        // doorIds holds room number plus one for each of 6 rows by 9 doors. A 0 means there is no
        // door, which gives -1 and is skipped.
        byte[][] doorIds = (byte[][]) Phone.field(IM.mainScreen, "doorIds");
        byte[][] rowCodes = (byte[][]) Phone.field(IM.mainScreen, "rowCodes");
        byte[][][] frameTables = (byte[][][]) Phone.field(IM.mainScreen, "frameTables");
        char[][] sides = new char[32][2];
        for (int row = 0; row < 6; row++) {
            for (int door = 0; door < 9; door++) {
                int room = doorIds[row][door] - 1;
                if (room < 0) {
                    continue;
                }
                // the shaft on the left of the door has its right corridor there (12 in column 3),
                // the shaft on the right its left corridor (2 in column 1); rows 0 and 3 are its
                // upper and lower stop
                for (int side = 0; side < 2; side++) {
                    // Door d lies between shaft d-1 and shaft d. Side 0, the room's left, faces
                    // shaft d-1. Doors 0 and 8 have a shaft on one side only, so door 0's left
                    // side becomes '-'.
                    int shaft = door - 1 + side;
                    sides[room][side] = '-';
                    if (shaft < 0 || shaft > 7) {
                        continue;
                    }
                    // The odd entry of the shaft's pair in rowCodes, minus 2, picks the frame
                    // table that draws that shaft in this row.
                    byte[][] table = frameTables[rowCodes[row][shaft * 2 + 1] - 2];
                    int column = side == 0 ? 3 : 1, value = side == 0 ? 12 : 2;
                    // The upper stop is tested first, so a corridor value on both stops counts as
                    // 'U'.
                    if (table[0][column] == value) {
                        sides[room][side] = 'U';
                    } else if (table[3][column] == value) {
                        sides[room][side] = 'L';
                    }
                }
            }
        }
        return sides;
    }

    /** Floors n where an agent walking off the edge column leaves the room. */
    private static BitSet openFloors(byte[][] grid, int edge) {
        BitSet open = new BitSet();
        for (int n = 0; n < 4; n++) {
            // Floor n stands on ground row n*5+5, so walking off the edge needs an empty cell just
            // above it. For example, floor 2 needs row 14 empty and row 15 solid.
            if (grid[n * 5 + 4][edge] == 0 && grid[n * 5 + 5][edge] != 0) {
                open.set(n);
            }
        }
        return open;
    }

    @Test
    public void entriesStandOnAFloorAndSidesOpenOnlyOnTheirShaftsCorridorHalf() throws Exception {
        char[][] sides = sides();
        for (int k = 0; k < 30; k++) {
            // The header's bits 5-7 give the floor the agent enters on from the left, and bits
            // 8-10 the floor from the right.
            int[] entry = {bits(headers[k], 5, 3), bits(headers[k], 8, 3)};
            for (int side = 0; side < 2; side++) {
                BitSet open = openFloors(grids[k], side == 0 ? 0 : 39);
                String where = "room " + k + (side == 0 ? " left" : " right");
                if (sides[k][side] == '-') {
                    assertTrue(where + " is walled", open.isEmpty());
                    continue;
                }
                // An upper corridor allows floors 0 and 1, and a lower one allows floors 2 and 3.
                int half = sides[k][side] == 'U' ? 0 : 2;
                assertTrue(where + " opens on its entry floor", open.get(entry[side]));
                // open.get(half, half+2) keeps only the two allowed floors, shifted down to bit 0,
                // so shifting it back equals open only when no other floor opens.
                assertEquals(where + " opens on the corridor's half only", open, shifted(open.get(half, half + 2), half));
                // the agent enters at x 0 or 290: the cells under its feet
                int row = (entry[side] + 1) * 5, col = side == 0 ? 1 : 36;
                assertTrue(where + " entry has ground", grids[k][row][col] + grids[k][row][col + 1] != 0);
            }
        }
    }

    /**
     * This copies each set bit to a position by higher, which undoes BitSet.get's shift to index
     * 0.
     */
    private static BitSet shifted(BitSet bits, int by) {
        BitSet out = new BitSet();
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            out.set(i + by);
        }
        return out;
    }

    @Test
    public void everyPieceCanBeFoundAndTheSaveHoldsEveryRoom() {
        int furniture = 0, saveBytes = 0;
        for (int k = 0; k < 30; k++) {
            for (int p = 0; p < pickups[k].length; p++) {
                // Kind 0 is not counted as furniture, and room 6 is left out because the control
                // room must hold nothing.
                int kind = bits(pickups[k][p], 16, 4);
                assertTrue("room " + k + " pickup kind", kind <= 9);
                if (kind > 0 && k != 6) {
                    furniture++;
                }
            }
            // Each room's share of the save is 4 bytes plus one byte per pickup, lift and robot.
            // The total must fit in 1024.
            saveBytes += 4 + pickups[k].length + lifts[k].length + robots[k].length;
        }
        // Every keyBytes entry needs its own piece of furniture to search.
        assertTrue(furniture + " pieces of furniture", furniture >= MissionCanvas.keyBytes.length);
        assertTrue(saveBytes + " bytes of rooms", saveBytes <= 1024);
    }

    @Test
    public void theControlRoomHoldsNothingAndItsDoorStandsOnTheFloorItIsEnteredOn() {
        assertEquals(0, pickups[6].length);
        // The entry floor comes from header bits 5-7. Row 20 is the ground of floor 3, the bottom
        // floor.
        int floor = bits(headers[6], 5, 3), row = (floor + 1) * 5;
        // the door is drawn at x 133-187 with its foot at y 200
        assertEquals(20, row);
        // Column 187/8+1 = 24 covers the door's right edge. The check also needs no wall in the
        // row above, from column 1 onward.
        for (int col = 1; col <= 187 / 8 + 1; col++) {
            assertTrue("ground at column " + col, grids[6][row][col] != 0);
            assertEquals("no wall at column " + col, 0, grids[6][row - 1][col]);
        }
    }

    @Test
    public void everyRobotTypeStandsOnAFloorAndEveryLiftStopsAtOne() {
        BitSet types = new BitSet();
        for (int k = 0; k < 30; k++) {
            for (int r = 0; r < robots[k].length; r++) {
                // A robot's word packs its type in bits 0-4, its row in bits 5-9, its low and high
                // columns in bits 10-15 and 16-21, and its start column in bits 22-27.
                int type = bits(robots[k][r], 0, 5), row = bits(robots[k][r], 5, 5);
                int low = bits(robots[k][r], 10, 6), high = bits(robots[k][r], 16, 6), start = bits(robots[k][r], 22, 6);
                types.set(type);
                String what = "room " + k + " robot " + r;
                if (type < 6) {
                    assertEquals(what + " on a floor row", 0, row % 5);
                    // Types 0 and 1 are checked over three columns from their start, and types 2-5
                    // over their whole low-to-high range.
                    int from = type < 2 ? start : low, to = type < 2 ? start + 2 : high;
                    for (int col = from; col <= to; col++) {
                        assertTrue(what + " has ground at " + col, grids[k][row][col] != 0);
                        assertEquals(what + " meets no wall at " + col, 0, grids[k][row - 1][col]);
                    }
                } else if (type == 6) {
                    // it chases the agent: kept below a floor, between walls, above the bottom floor
                    for (int col = 0; col < 40; col++) {
                        assertTrue(what + " floor below", grids[k][20][col] != 0);
                    }
                    assertTrue(what + " walls", grids[k][row][0] != 0 && grids[k][row][39] != 0);
                }
            }
            for (int l = 0; l < lifts[k].length; l++) {
                // A lift word keeps its left column in bits 18-23 and one stop flag per floor in
                // bits 28-31. Any of the three columns from col may carry the ground.
                int col = bits(lifts[k][l], 18, 6);
                for (int f = 0; f < 4; f++) {
                    if (bits(lifts[k][l], 28 + f, 1) == 1) {
                        int row = (f + 1) * 5;
                        assertTrue("room " + k + " lift " + l + " floor " + f,
                                grids[k][row][col] + grids[k][row][col + 1] + grids[k][row][col + 2] != 0);
                    }
                }
            }
        }
        // Exactly eight robot types appear across all rooms, and none of them is type 8.
        assertEquals(8, types.cardinality());
        assertFalse(types.get(8));
    }
}
