/*
 * Lays out a branching set of steps as a two-dimensional grid of cells for display. The
 * constructor runs placeNode from the root to give each step a column and row, using slotIds as a
 * temporary occupancy table that findFreeRow and shiftNodeDown read and update. It then moves
 * every step down one row, sizes the grid, fills the step cells, numbers them and marks the rest
 * blank. layoutBranch then walks the same links again to turn blank cells into connector pieces.
 * After construction the public methods only read or restyle the finished cells; an exception
 * during the build is logged and leaves the fields as far as they got.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FlowGrid {
    private int columns;
    private int rows;
    /**
     * Number of steps, also the side length of slotIds, so columns and rows written during
     * placement must stay below it.
     */
    private int nodeCount;

    /**
     * Indexed [column][row]; once the constructor finishes, each cell holds either a CampaignStep
     * or a TaggedAlignment.
     */
    private Alignment[][] cells;
    /**
     * Placement-time table from [column][row] to step id; it is set to null once placement ends,
     * which the null checks in the helpers allow for.
     */
    private Integer[][] slotIds;
    /**
     * Step id to cell; the Point objects are changed in place by shiftNodeDown and by the
     * constructor's row shift, so getPosition returns the final coordinates.
     */
    private HashMap<Integer, Point> positions;

    public FlowGrid(HashMap<Integer, Promotion> steps, Integer rootNodeUuid, int totalSteps, boolean live) {
        try {
            positions = new HashMap<>();
            nodeCount = steps.size();
            slotIds = new Integer[nodeCount][nodeCount];
            placeNode(steps, rootNodeUuid, 0, 0);
            slotIds = null;

            int maxXValue = 0;
            int xPos = 0;
            int maxYValue = 0;
            int yPos = 0;

            Iterator<Integer> iterator = positions.keySet().iterator();
            Integer key;
            int tmpXPos = -1;
            while (iterator.hasNext()) {

                key = iterator.next();
                Point position = positions.get(key);
                if (position != null) {
                    // Every step moves one row down, leaving row 0 empty; the root placed at (0,0)
                    // ends at (0,1), the cell tested in the CampaignStep constructor call below.
                    position.y = position.y + 1;
                    xPos = position.x;
                    yPos = position.y;

                    if (xPos > maxXValue) {
                        maxXValue = xPos;
                    }

                    if (yPos > maxYValue) {
                        maxYValue = yPos;
                    }

                    Promotion object = steps.get(key);
                    if(object != null) {
                        // tmpXPos ends as the rightmost column holding a type-5 step, or stays -1
                        // when there is none.
                        if(object.getStepType() == 5) {
                            if(position.x > tmpXPos) {
                                tmpXPos = position.x;
                            }
                        }
                    }
                }
            }

            // Example: steps reach column 2 and a type-5 step sits in column 2, so columns becomes
            // 3 and then 4, leaving an empty column on the right; with no type-5 step in column 2,
            // columns becomes 2 and then 3.
            columns = maxXValue == tmpXPos ? maxXValue + 1 : maxXValue;
            columns++;
            rows = maxYValue + 1;

            cells = new Alignment[columns][rows];

            for (Integer id : positions.keySet()) {
                Promotion object = steps.get(id);
                Point point = positions.get(id);

                if (object != null && point != null) {
                    PromotionLinkParser.PromotionInfo promotionInfo = null;
                    // Only type-7 steps take their title and type from getCampaignType; other
                    // steps, or a null result, fall back to the step text, and a null title
                    // becomes empty.
                    if (object.getStepType() == 7) {
                        promotionInfo = object.getCampaignType();
                    }
                    String promotionTitle;

                    if (promotionInfo == null) {
                        promotionTitle = object.getText();
                    } else {
                        promotionTitle = promotionInfo.getName();
                    }

                    if (promotionTitle == null) {
                        promotionTitle = "";
                    }

                    cells[point.x][point.y] = new CampaignStep(object.getStepType(), promotionTitle, point.x == 0 && point.y == 1, object.isAutomationEnabled(), point, object.getStepUuid(), totalSteps, object.isActive(), promotionInfo != null ? promotionInfo.getType() : null, live, object.hasStartPoint());

                }
            }

            // Numbering runs row by row, left to right, from 1, so a step's count matches its
            // place in getNodeIds; every empty cell becomes a blank TaggedAlignment that
            // layoutBranch may restyle or replace.
            int count = 1;
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    if (cells[x][y] != null) {
                        ((CampaignStep) cells[x][y]).setCount(count);
                        count++;
                    } else {
                        cells[x][y] = new TaggedAlignment("blank");
                    }
                }
            }

            // Connectors are drawn last because drawConnector calls setAlignment on existing
            // cells, which needs the blank fill above.
            layoutBranch(steps, rootNodeUuid);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }



    /**
     * Returns a column index, not a row: the first column from column onward whose rows startRow
     * to endRow are all empty in slotIds, or -1 if none below nodeCount fits or an exception is
     * caught. Example: with column 1 and rows 2 to 4, a step at (1,3) makes it try column 2 next.
     */
    private int findFreeRow(int column, int startRow, int endRow, HashMap<Integer, Promotion> steps) {
        try {
            for (int i = column; i < nodeCount; i++) {
                boolean hasFreeRow = true;

                for (int j = startRow; j <= endRow; j++) {
                    if (slotIds != null && slotIds[i][j] != null) {
                        hasFreeRow = false;
                        break;
                    }
                    // in the first candidate column, a row beside a step without a "yes" branch is taken too
                    if (i == column && column > 0 && slotIds != null && slotIds[column - 1][j] != null) {
                        // If the step to the left has a next-step map with no "yes" entry, this
                        // first candidate column is rejected, because layoutBranch puts that
                        // step's elbow in the cell just right of it.
                        Promotion leftStep = steps.get(slotIds[column - 1][j]);
                        if (leftStep != null) {
                            HashMap<String, Integer> nextStepMap = leftStep.getNextStepMap();
                            if (nextStepMap != null && nextStepMap.get("yes") == null) {
                                hasFreeRow = false;
                                break;
                            }
                        }
                    }
                }

                if (hasFreeRow) {
                    return i;
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return -1;
    }

    /**
     * Gives the last row a yes chain placed one row below startRow will reach: it counts steps
     * along nextStepId, or the "no" link when there is none, until the chain ends or meets an
     * already positioned step, which is still counted. Example: startRow 2 and three unplaced
     * chained steps give 5, so rows 3 to 5 are checked. A null stepId returns 0, not startRow.
     */
    private int countChainDepth(HashMap<Integer, Promotion> steps, Integer stepId, int startRow) {
        if (stepId == null) {
            return 0;
        }
        int depth = 0;
        try {
            Promotion step = steps.get(stepId);
            while (step != null) {
                depth++;
                if (positions != null && positions.containsKey(step.getStepUuid())) {
                    break;
                } else if (step.getNextStepId() != null) {
                    step = steps.get(step.getNextStepId());
                } else {
                    HashMap<String, Integer> nextStepMap = step.getNextStepMap();
                    if (nextStepMap == null || nextStepMap.get("no") == null) {
                        break;
                    }
                    step = steps.get(nextStepMap.get("no"));
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return startRow + depth;
    }

    /**
     * Only when elbowPoint lies left of branchPoint, the row just above elbowPoint gets a left end
     * at elbowPoint's column, horizontals between, and a right end at branchPoint's column,
     * changing existing cells' alignment instead of replacing them. Example: branch (3,2) and
     * elbow (1,5) set (1,4) left, (2,4) horizontal, (3,4) right.
     */
    private void drawConnector(Point branchPoint, Point elbowPoint) {
        try {
            if (cells != null && (elbowPoint != null && branchPoint != null)) {
                if (elbowPoint.x < branchPoint.x) {
                    cells[elbowPoint.x][elbowPoint.y - 1].setAlignment("left");
                    for (int i = elbowPoint.x + 1; i < branchPoint.x; i++) {
                        cells[i][elbowPoint.y - 1].setAlignment("horizontal");
                    }
                    cells[branchPoint.x][elbowPoint.y - 1].setAlignment("right");
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Recursively draws connectors for a step and everything reachable from it using final
     * positions: the straight link first, then the "yes" link. Steps reachable by more than one
     * path are visited once per path.
     */
    private void layoutBranch (HashMap<Integer, Promotion> steps, Integer stepId) {
        try {
            if (positions == null || stepId == null) {
                return;
            }

            Promotion step = steps.get(stepId);
            Point parentPoint = positions.get(stepId);

            if (step != null && parentPoint != null) {
                HashMap<String, Integer> nextStepMap = step.getNextStepMap();

                // The straight child is nextStepId when present, otherwise the "no" entry, the
                // same choice placeNode made when putting it below the parent.
                Integer nextStepId = step.getNextStepId() != null ? step.getNextStepId() : nextStepMap != null && nextStepMap.get("no") != null ? nextStepMap.get("no") : null;
                if (nextStepId != null) {
                    Point childPoint = nextStepId != null ? positions.get(nextStepId) : null;
                    // A vertical run goes in the parent's column only when the child is not to the
                    // right and sits more than one row lower; parent (1,2) and child (1,5) fill
                    // (1,3) and (1,4).
                    if (cells != null && childPoint != null && (parentPoint.x >= childPoint.x) && childPoint.y - parentPoint.y > 1) {
                        for (int y = parentPoint.y + 1; y < childPoint.y; y++) {
                            cells[parentPoint.x][y] = new TaggedAlignment("vertical");
                        }
                    }
                    layoutBranch(steps, nextStepId);
                    // Runs after the recursion, so this link's left and right ends are applied
                    // after the child's subtree has drawn its own pieces.
                    drawConnector(parentPoint, childPoint);
                }

                if (nextStepMap != null) {
                    boolean hasYesNextId = false;
                    Point elbowPoint = null;

                    if (nextStepMap.get("yes") != null) {
                        Point yesPoint = nextStepMap.get("yes") != null ? positions.get(nextStepMap.get("yes")) : null;
                        // A "yes" step to the right gets an elbow in the cell above it and
                        // horizontals along the parent's row between them; parent (0,1) and yes
                        // (2,2) give a horizontal at (1,1) and the elbow at (2,1).
                        if (yesPoint != null && yesPoint.x > parentPoint.x) {
                            if (cells != null) {
                                cells[yesPoint.x][yesPoint.y - 1] = new TaggedAlignment("horizontal_vertical");
                                elbowPoint = new Point(yesPoint.x, yesPoint.y - 1);
                                for (int x = parentPoint.x + 1; x < yesPoint.x; x++) {
                                    cells[x][parentPoint.y] = new TaggedAlignment("horizontal");
                                }
                            }
                            hasYesNextId = true;
                        }
                        layoutBranch(steps, nextStepMap.get("yes"));
                    }
                    // With no "yes" step to the right, including a map with no "yes" entry, the
                    // elbow goes in the cell just right of the parent, so that column must exist
                    // within columns.
                    if (!hasYesNextId) {
                        if (cells != null) {
                            cells[parentPoint.x + 1][parentPoint.y] = new TaggedAlignment("horizontal_vertical");
                            elbowPoint = new Point(parentPoint.x + 1, parentPoint.y);
                        }
                    }
                    // A vertical run then joins the elbow down to the "yes" step's row, and
                    // drawConnector adds a leftward segment when that step lies left of the elbow.
                    if (cells != null && elbowPoint != null && positions.get(nextStepMap.get("yes")) != null) {
                        for (int y = elbowPoint.y + 1; y<positions.get(nextStepMap.get("yes")).y;y++) {
                            cells[elbowPoint.x][y] = new TaggedAlignment("vertical");
                        }

                        drawConnector(elbowPoint, positions.get(nextStepMap.get("yes")));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Assigns slots depth first, before the row shift: a straight child (nextStepId, else "no")
     * goes in the same column one row down, and a "yes" child goes one row down in the first
     * column right of the parent whose rows for its chain are free. The "no" branch is placed
     * before the "yes" search, so its slots already count as taken.
     */
    private void placeNode (HashMap<Integer, Promotion> steps, Integer stepId, int column, int row) {
        if (stepId == null) {
            return;
        }

        try {
        Promotion step = steps.get(stepId);

        if (step != null) {
            // A step reached again by another path is not placed twice; shiftNodeDown moves it and
            // its descendants down to this row if it currently sits higher.
            if (positions != null && positions.get(step.getStepUuid()) != null) {
                shiftNodeDown(steps, stepId, row);
            } else {
                if (slotIds != null) {
                    slotIds[column][row] = step.getStepUuid();
                }

                if (positions != null) {
                    positions.put(step.getStepUuid(), new Point(column, row));
                }

                HashMap<String, Integer> nextStepMap = step.getNextStepMap();

                if (step.getNextStepId() != null) {
                    placeNode(steps, step.getNextStepId(), column, row + 1);
                } else {
                    if (nextStepMap != null) {
                        if ((nextStepMap.get("no") != null)) {
                            placeNode(steps, nextStepMap.get("no"), column, row + 1);
                        }
                        if (nextStepMap.get("yes") != null) {
                            // endRow runs from the parent's row to the last row the yes chain will
                            // use; the column search starts one right of the parent.
                            int endRow = countChainDepth(steps, nextStepMap.get("yes"), row);
                            int newColumn = findFreeRow(column + 1, row + 1, endRow, steps);

                            placeNode(steps, nextStepMap.get("yes"), newColumn, row + 1);
                        }
                    }
                }
            }
        }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Pushes an already placed step down to row when it sits above it, keeping slotIds in line,
     * then repeats for its placed descendants with row + 1 even when this step did not move, so
     * each reached child ends at least one row below its parent. Columns never change, and
     * unplaced descendants are left alone.
     */
    private void shiftNodeDown(HashMap<Integer, Promotion> steps, Integer stepId, int row) {
        if (stepId == null) {
            return;
        }
        try {
            Promotion step = steps.get(stepId);
            if (step != null) {
                if ((positions != null && positions.get(step.getStepUuid()) != null)) {

                    Point point = positions.get(step.getStepUuid());

                    if (slotIds != null) {
                        if (row > point.y) {
                            // The old slot is freed using the old y before point, the same object
                            // stored in positions, is changed.
                            slotIds[point.x][point.y] = null;
                            point.y = row;
                            // The moved step's new cell is recorded as occupied.
                            slotIds[point.x][point.y] = step.getStepUuid();
                        }
                    }
                    HashMap<String, Integer> nextStepMap = step.getNextStepMap();

                    if (step.getNextStepId() != null) {
                        shiftNodeDown(steps, step.getNextStepId(), row + 1);
                    } else {
                        if (nextStepMap != null) {
                            if ((nextStepMap.get("no") != null)) {
                                shiftNodeDown(steps, nextStepMap.get("no"), row + 1);
                            }
                            if (nextStepMap.get("yes") != null) {
                                shiftNodeDown(steps, nextStepMap.get("yes"), row + 1);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

    }

    /**
     * Item count for the adapter; 0 if construction stopped before the size was set.
     */
    public int getCellCount() {
        return columns * rows;
    }

    /**
     * Only step cells change: with a point, its step is set live and every other step highlighted;
     * with null, no step is either.
     */
    public void setSelection(Point point) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (cells != null && cells[x][y] != null) {
                    if (cells[x][y] instanceof CampaignStep) {
                        ((CampaignStep) cells[x][y]).setLive(point != null && point.x == x && point.y == y);
                        ((CampaignStep) cells[x][y]).setHighlighted(point != null && !(point.x == x && point.y == y));
                    }
                }
            }
        }
    }

    /**
     * Sets active each step whose group id equals selectedId by value, and inactive the rest.
     */
    public void setSelectedId(Integer selectedId) {
        try {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (cells != null && cells[x][y] != null) {
                    if (cells[x][y] instanceof CampaignStep) {
                        ((CampaignStep) cells[x][y]).setActive(((CampaignStep) cells[x][y]).getGroupId().equals(selectedId));
                    }
                }
            }
        }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Sets the type of every step whose group id equals stepId; any exception is logged.
     */
    public void setNodeState(Integer stepId, int state) {
        try {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (cells != null && cells[x][y] != null) {
                    if (cells[x][y] instanceof CampaignStep) {
                        if (((CampaignStep) cells[x][y]).getGroupId().equals(stepId)) {
                            ((CampaignStep) cells[x][y]).setType(state);
                        }
                    }
                }
            }
        }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Null for blank or connector cells and for coordinates past the right or bottom edge.
     */
    public CampaignStep getNodeAt(Point point) {
        return  cells != null && point != null && point.x < columns && point.y < rows && cells[point.x][point.y] instanceof CampaignStep ? (CampaignStep) cells[point.x][point.y] : null;
    }

    public Point getPosition(Integer key) {
        if(positions != null) {
            return positions.get(key);
        }

        return null;
    }

    public Alignment[][] getCells() {
        return cells;
    }

    /**
     * Step group ids in row-major order, the same order as the counts set in the constructor.
     */
    public List<Integer> getNodeIds() {
        List<Integer> nodeIds = new ArrayList<>();

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (cells != null && cells[x][y] != null) {
                    if (cells[x][y] instanceof CampaignStep) {
                        nodeIds.add(((CampaignStep) cells[x][y]).getGroupId());
                    }
                }
            }
        }

        return nodeIds;
    }
}
