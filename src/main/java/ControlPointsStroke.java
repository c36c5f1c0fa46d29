/*
 * Strokes a shape with a wrapped Stroke and walks the original path to place evenly spaced marks
 * along its straight segments. The first mark falls offsetWidth units from the start and later
 * ones every linewidth units, with the leftover distance carried across segment joins in next.
 * Each mark's position and angle go to markPoint together with the stroked outline, so the
 * returned shape is the wrapped stroke's outline plus whatever markPoint appends.
 */
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

public class ControlPointsStroke implements Stroke
    {
    /**
     * Spacing between consecutive marks, in path units.
     */
    int linewidth;
    /**
     * Distance from the path start to the first mark; 0 puts the first mark on the start point.
     */
    int offsetWidth;
    Stroke stroke;
    Graphics2D graphics;

    public ControlPointsStroke(int linewidth, Stroke stroke, Graphics2D graphics)
        {
        this.linewidth = linewidth;
        this.offsetWidth = 0;
        this.stroke = stroke;
        this.graphics = graphics;
        }

    public ControlPointsStroke(int linewidth, int offsetWidth, Stroke stroke, Graphics2D graphics)
        {
        this.linewidth = linewidth;
        this.offsetWidth = offsetWidth;
        this.stroke = stroke;
        this.graphics = graphics;
        }

    public Shape createStrokedShape(Shape shape)
        {
        // The wrapped stroke's outline is the base path that marks are appended to.
        GeneralPath strokedShape = new GeneralPath(stroke.createStrokedShape(shape));

        float lastX = 0, lastY = 0;
        float thisX = 0, thisY = 0;
        // Distance still to travel before the next mark; 0 is treated as unset and replaced with
        // offsetWidth.
        float next = 0;
        float[] coords = new float[6];

        PathIterator i = shape.getPathIterator(null);
        while (!i.isDone())
            {
            int type = i.currentSegment(coords);
            switch (type)
                {
                // These cases reset the last point to the segment's end point and fall through to
                // LINETO. Since this point then equals the last, no marks are placed, and curves
                // only move the start point. SEG_CLOSE segments get no marks.
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_QUADTO:
                case PathIterator.SEG_CUBICTO:
                    int end = type == PathIterator.SEG_CUBICTO ? 4 : type == PathIterator.SEG_QUADTO ? 2 : 0;
                    coords[0] = coords[end];
                    coords[1] = coords[end + 1];
                    lastX = coords[0];
                    lastY = coords[1];
                case PathIterator.SEG_LINETO:
                    thisX = coords[0];
                    thisY = coords[1];
                    if (thisX != lastX || thisY != lastY)
                        {
                        // atan2 is given the x difference first, so the angle is measured from the
                        // +y axis toward +x; markPoint receives it minus 90 degrees.
                        float angle = (float)Math.toDegrees(Math.atan2(thisX - lastX, thisY - lastY));
                        float dx = thisX - lastX;
                        float dy = thisY - lastY;
                        float distance = (float)Math.sqrt(dx * dx + dy * dy);

                        if (next == 0.0F)
                            next = offsetWidth;

                        // With linewidth 10 and offsetWidth 0, a segment of length 25 gets marks
                        // at 0, 10 and 20, leaves next at 30 and then subtracts 25 to carry 5 into
                        // the next segment; a following segment of length 3 only lowers next to 2.
                        if (distance < next)
                            next -= distance;
                        else
                            {
                            // r is 1/distance, so dx*r and dy*r form the segment's unit direction.
                            float r = 1.0F / distance;
                            while (distance >= next)
                                {
                                float x = lastX + next * dx * r;
                                float y = lastY + next * dy * r;

                                // points with negative coordinates are skipped
                                if (x < 0.0F || y < 0.0F) { next += linewidth; continue; }
								markPoint(strokedShape, x, y, angle - 90);
                                next += linewidth;
                                }
                            next -= distance;
                            }
                        lastX = thisX;
                        lastY = thisY;
                        }
                    break;
                }
            i.next();
            }
        return strokedShape;
        }

    /**
     * Called once per mark with the stroked path, the mark point and the adjusted angle; being
     * public and non-final, it can be overridden to append geometry.
     */
    public void markPoint(GeneralPath shape, float x, float y, float rot) 
    {
    	
    }
    
    }
