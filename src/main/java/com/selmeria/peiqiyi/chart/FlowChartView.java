/*
 * Draws the gas-table flow chart on a white background from the shared GasTable.cells grid of 6
 * rows by 17 columns, and is repainted by the base class's refresh loop. The constructor sets up
 * the paints and the fixed x-axis labels, choosing the smaller text size (25 instead of 50 before
 * scaling) on screens below 700 by 1000. Each drawContent pass sizes a grid from the canvas and
 * the leading used cells of row 0, fills one coloured cell per used entry with its total flow or
 * an X, then draws grid lines, both arrowed axes, the full-scale band labels, the x labels and the
 * titles.
 */
package com.selmeria.peiqiyi.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ScaleUtil;

import java.util.ArrayList;
import java.util.List;

public class FlowChartView extends AutoRefreshView {
    /**
     * Used for the grid lines, both axes and the filled arrowheads, with stroke width 2.
     */
    private Paint axisPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint leftTextPaint = new Paint();
    /**
     * rightTextPaint draws the band labels so they end just left of the y axis; leftTextPaint
     * draws the y-axis title so it starts just right of it.
     */
    private Paint rightTextPaint = new Paint();

    private Paint redPaint = new Paint();
    private Paint yellowPaint = new Paint();
    private Paint greenPaint = new Paint();

    /**
     * Refreshed from the canvas size at the start of every drawContent, so all layout follows the
     * current canvas.
     */
    private int viewHeight = 0;
    private int viewWidth = 0;

    /**
     * Indexed by column; entry 0 is never read, because drawContent starts the label loop at index
     * 1.
     */
    private List<String> labels;

    public FlowChartView(Context context) {
        super(context);
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setStrokeWidth(2);
        axisPaint.setColor(Color.BLACK);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.FILL);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.FILL);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        // Both screen dimensions must be under their thresholds to get the smaller size; the same
        // test is repeated for each of the three text paints.
        if (GasTable.screenHeight < 700 && GasTable.screenWidth < 1000) {
            textPaint.setTextSize(ScaleUtil.scaleForDensity(25));
        } else {
            textPaint.setTextSize(ScaleUtil.scaleForDensity(50));
        }
        textPaint.setStrokeWidth(2);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        if (GasTable.screenHeight < 700 && GasTable.screenWidth < 1000) {
            leftTextPaint.setTextSize(ScaleUtil.scaleForDensity(25));
        } else {
            leftTextPaint.setTextSize(ScaleUtil.scaleForDensity(50));
        }
        leftTextPaint.setStrokeWidth(2);
        leftTextPaint.setStrokeWidth(2);
        leftTextPaint.setStyle(Paint.Style.FILL);
        leftTextPaint.setTextAlign(Paint.Align.LEFT);
        leftTextPaint.setColor(Color.BLACK);
        if (GasTable.screenHeight < 700 && GasTable.screenWidth < 1000) {
            rightTextPaint.setTextSize(ScaleUtil.scaleForDensity(25));
        } else {
            rightTextPaint.setTextSize(ScaleUtil.scaleForDensity(50));
        }
        rightTextPaint.setStrokeWidth(2);
        rightTextPaint.setStyle(Paint.Style.FILL);
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);
        labels = new ArrayList<String>();
        labels.add("50");
        labels.add("100");
        labels.add("300");
        labels.add("500");
        labels.add("1000");
        labels.add("1500");
        labels.add("2000");
        labels.add("3000");
        labels.add("4000");
        labels.add("5000");
        labels.add("6000");
        labels.add("7000");
        labels.add("8000");
        labels.add("10000");
        labels.add("12000");
        labels.add("15000");
        labels.add("20000");

    }

    @Override
    protected void drawContent(Canvas canvas) {

        viewHeight = canvas.getHeight();
        viewWidth = canvas.getWidth();
        // index of the last leading valid cell in the first row, 10 if none
        int lastUsedColumn = 10;
        // Scans at most 17 columns and stops at the first unused cell, so a gap ends the count
        // even when later cells are used: with only columns 0 to 3 used, lastUsedColumn is 3.
        for (int i = 0; i < 17; i++) {
            if (GasTable.cells[0][i].isUsed()) {
                lastUsedColumn = i;
            } else {
                break;
            }
        }
        int gridColumns;
        float width_origin;
        float height_origin;
        float cellWidth;
        float cellHeight;
        // For fewer than 7 leading cells, 8 fixed columns are used. With viewWidth 1000 that gives
        // an origin of 100 and cellWidth 100. Otherwise there are lastUsedColumn+2 columns:
        // lastUsedColumn 10 gives 12 columns, an origin of 50 and cellWidth 75.
        if (lastUsedColumn < 7) {
            // viewWidth / 10 is integer division before the float assignment, so a width of 1085
            // gives an origin of 108, not 108.5.
            width_origin = viewWidth / 10;
            gridColumns = 8;
            cellWidth = (int) (viewWidth * .8 / 8);
        } else {
            gridColumns = lastUsedColumn + 2;
            width_origin = viewWidth / 20;
            // cellWidth is truncated to whole pixels: viewWidth 1080 with lastUsedColumn 16 gives
            // 18 columns and (int) (972.0 / 18) = 54.
            cellWidth = (int) (viewWidth * .9 / gridColumns);
        }
        // The grid starts a fifth of the way down and each of the six rows is a tenth of the
        // height, so viewHeight 1000 puts the rows between y 200 and 800, leaving room for the
        // title above and the x labels below.
        height_origin = viewHeight / 5;
        cellHeight = viewHeight / 10;
        // Clears the previous frame, since every pass redraws the whole chart.
        canvas.drawColor(Color.WHITE);
        canvas.drawText("配气流量表（L/min）", viewWidth / 2, viewHeight / 11, textPaint);

        // Row i is drawn in slot 5 - i, so row 0 sits at the bottom; column j spans x from origin
        // + cellWidth * (j + 1) to (j + 2), which leaves the first cell width free for the band
        // labels. With viewHeight 1000, row 0 fills y 700 to 800.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 17; j++) {
                if (GasTable.cells[i][j].isUsed()) {
                    Path path = new Path();
                    //画筒状图
                    if (GasTable.cells[i][j].getFlowState() == 0) {
                        path.moveTo(width_origin + cellWidth * (j + 1), height_origin + cellHeight * (5 - i));
                        path.lineTo(width_origin + cellWidth * (j + 2), height_origin + cellHeight * (5 - i));
                        path.lineTo(width_origin + cellWidth * (j + 2), height_origin + cellHeight * (5 - i + 1));
                        path.lineTo(width_origin + cellWidth * (j + 1), height_origin + cellHeight * (5 - i + 1));
                        path.close();
                        canvas.drawPath(path, redPaint);
                    } else if (GasTable.cells[i][j].getFlowState() == 1) {
                        path.moveTo(width_origin + cellWidth * (j + 1), height_origin + cellHeight * (5 - i));
                        path.lineTo(width_origin + cellWidth * (j + 2), height_origin + cellHeight * (5 - i));
                        path.lineTo(width_origin + cellWidth * (j + 2), height_origin + cellHeight * (5 - i + 1));
                        path.lineTo(width_origin + cellWidth * (j + 1), height_origin + cellHeight * (5 - i + 1));
                        path.close();
                        canvas.drawPath(path, greenPaint);
                    } else if (GasTable.cells[i][j].getFlowState() == 2 || GasTable.cells[i][j].getFlowState() == 3) {
                        path.moveTo(width_origin + cellWidth * (j + 1), height_origin + cellHeight * (5 - i));
                        path.lineTo(width_origin + cellWidth * (j + 2), height_origin + cellHeight * (5 - i));
                        path.lineTo(width_origin + cellWidth * (j + 2), height_origin + cellHeight * (5 - i + 1));
                        path.lineTo(width_origin + cellWidth * (j + 1), height_origin + cellHeight * (5 - i + 1));
                        path.close();
                        canvas.drawPath(path, yellowPaint);
                    }
                    //在筒状图上写数字
                    if (GasTable.cells[i][j].getFlowState() != 0) {
                        canvas.drawText(GasTable.cells[i][j].getTotalFlow() + "",
                                (float) (width_origin + cellWidth * (j + 1.5)), (float) (height_origin + cellHeight * (5 - i + .7)), textPaint);
                    } else {
                        canvas.drawText("X",
                                (float) (width_origin + cellWidth * (j + 1.5)), (float) (height_origin + cellHeight * (5 - i + .7)), textPaint);

                    }

                }
            }
        }
        boolean inRun = true;
        int runEnd = 0;
        // For each row, runEnd stops at the first column that is invalid or in mode 2, or at 16 if
        // there is none. The horizontal line spans up to that column.
        for (int i = 5; i > -1; i--) {
            inRun = true;
            runEnd = 0;
            for (int j = 0; j < 17; j++) {
                if (GasTable.cells[i][j].isUsed() && GasTable.cells[i][j].getResult() != 2) {
                    inRun = true;
                } else {
                    inRun = false;
                }
                // Vertical grid lines are drawn only on the row 0 pass, at the left edge of each
                // column from 1 up to and including row 0's runEnd, each one full six rows tall.
                if (i == 0 && j > 0) {
                    canvas.drawLine(width_origin + cellWidth * (j + 1),
                            height_origin, width_origin + cellWidth * (j + 1),
                            height_origin + cellHeight * 6, axisPaint);
                }
                // runEnd is set before the break test, so the failing column is included: used
                // cells in columns 0 to 3 and an unused column 4 give runEnd 4.
                runEnd = j;
                if (!inRun) {
                    break;
                }
            }
            // runEnd keeps its value from the last pass (row 0); the x-axis labels below reuse it.
            if (runEnd > 0) {
                // Runs along the top edge of row i, from column 0's left edge to column runEnd's
                // left edge; with runEnd 4 it covers columns 0 to 3.
                canvas.drawLine(width_origin + cellWidth, height_origin + cellHeight * (5 - i),
                        width_origin + cellWidth * (runEnd + 1), height_origin + cellHeight * (5 - i), axisPaint);
            }
        }
        // The y axis runs along column 0's left edge, from half a row above the grid down to its
        // bottom, with the arrowhead tip at the top end.
        canvas.drawLine(width_origin + cellWidth,
                (float) (height_origin - cellHeight * .5),
                width_origin + cellWidth,
                height_origin + cellHeight * 6,
                axisPaint);
        Path path2 = new Path();
        path2.moveTo(width_origin + cellWidth, (float) (height_origin - cellHeight * .5));
        // The arrowhead is a triangle 0.2 cellHeight tall with a base 0.2 cellHeight wide, its
        // base sitting 0.3 cellHeight above the grid.
        path2.lineTo(width_origin + cellWidth + (float) (cellHeight * .1),
                (float) (height_origin - cellHeight * .3));
        path2.lineTo(width_origin + cellWidth - (float) (cellHeight * .1),
                (float) (height_origin - cellHeight * .3));
        path2.close();
        canvas.drawPath(path2, axisPaint);

        // The x axis runs along the grid bottom and extends half a column past gridColumns, so its
        // length follows the column count computed above rather than runEnd.
        canvas.drawLine(width_origin + cellWidth,
                height_origin + cellHeight * 6,
                (float) (width_origin + cellWidth * (gridColumns + .5)),
                height_origin + cellHeight * 6,
                axisPaint);
        Path path3 = new Path();
        // Right-pointing arrowhead, 0.3 cellHeight long and 0.2 cellHeight tall, with its tip at
        // the end of the axis.
        path3.moveTo((float) (width_origin + cellWidth * (gridColumns + .5)), height_origin + cellHeight * 6);
        path3.lineTo((float) (width_origin + cellWidth * (gridColumns + .5) - cellHeight * .3), (float) (height_origin + cellHeight * 6.1));
        path3.lineTo((float) (width_origin + cellWidth * (gridColumns + .5) - cellHeight * .3), (float) (height_origin + cellHeight * 5.9));
        path3.close();
        canvas.drawPath(path3, axisPaint);
        // Band labels are 10% for the bottom row, then 20%, 40%, 60% and 80%, then 100%. The top
        // label becomes 95% when topLevelAt95 is 1.
        for (int i = 0; i < 6; i++) {
            // Labels are right-aligned at 0.9 cell widths, so they end just left of the y axis,
            // with baselines 0.4 of the way down each row slot.
            if (i != 0) {
                if (i == 5 && GasTable.topLevelAt95 == 1) {
                    canvas.drawText("95%FS",
                            (float) (width_origin + cellWidth * .9),
                            (float) (height_origin + cellHeight * (5 - i + .4)),
                            rightTextPaint);
                } else {
                    canvas.drawText(i * 20 + "%FS",
                            (float) (width_origin + cellWidth * .9),
                            (float) (height_origin + cellHeight * (5 - i + .4)),
                            rightTextPaint);
                }
            } else {
                canvas.drawText("10%FS",
                        (float) (width_origin + cellWidth * .9),
                        (float) (height_origin + cellHeight * (5 - i + .4)),
                        rightTextPaint);
            }
        }
        // Label for column 0, centred under its cell at 6.7 rows, which is below the x axis at 6
        // rows.
        canvas.drawText("0", (float) (width_origin + cellWidth * 1.5), (float) (height_origin + cellHeight * 6.7), textPaint);
        // Labels 1 to runEnd-1 come from the fixed list, and column 0 is labelled "0". The list has
        // 17 entries, so runEnd up to 16 stays in range.
        for (int i = 1; i < runEnd; i++) {
            canvas.drawText(labels.get(i), (float) (width_origin + cellWidth * (i + 1.5)), (float) (height_origin + cellHeight * 6.7), textPaint);

        }
        // The y-axis title starts just right of the axis at 1.2 cell widths, on the same line as
        // the arrowhead's base.
        canvas.drawText("SO₂浓度水平（μmol/mol）", (float) (width_origin + cellWidth * 1.2), (float) (height_origin - cellHeight * .3), leftTextPaint);
        // The x-axis title is centred on the view below the column labels at 7.7 rows; with
        // viewHeight 1000 that is y 970.
        canvas.drawText("CO浓度水平（μmol/mol）", viewWidth / 2, (float) (height_origin + cellHeight * 7.7), textPaint);

    }

    /**
     * Nothing to update per tick: drawContent reads GasTable afresh on every redraw that the base
     * loop posts.
     */
    @Override
    protected void onTick() {}
}
