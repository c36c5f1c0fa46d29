/*
 * Renders one map request into an in-memory image and encodes it. The static getImage builds a
 * GraphicView, whose constructor fixes the model-to-pixel mapping and paints the background, then
 * reads objects one at a time from a Query, merges each object's layer style and hands it to the
 * polyline, polygon, text, raster or icon painter. All painters share one Graphics2D, so each sets
 * colour, composite and stroke before painting, and several restore stroke, clip or transform
 * afterwards. Selection lines, annotations and the scale bar follow once the map rotation is
 * undone, and the result is a Vector of bytes, format and info flag.
 */
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.raster.client.ClientSession;

import java.io.File;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the state of a single render; getImage creates one instance per request, draws every
 * object through it and calls close after encoding.
 */
class GraphicView {

    private BufferedImage image;
    private Rectangle imageRect;
    private Graphics2D graphics;
    private BasicStroke continuous = new BasicStroke();
    /**
     * h_low is whatever hints the fresh graphics context starts with, h_high turns on antialiasing
     * and quality rendering, and h_default points at one of the two according to configuration;
     * setQuality switches between them per object.
     */
    private RenderingHints h_high, h_low, h_default;
    /**
     * Ids of the selected objects, taken from the selection; isSelected compares each drawn
     * object's id against this list, and null means nothing is selected.
     */
    private Vector ids;
    /**
     * Counts polygons and texts skipped for being too small or too large; getImage resets it
     * before the object loop and reports it in the request log.
     */
    private int ignored;
    private int width, height;
    /**
     * Visible extent in model units; modelTop may be derived from the image height rather than
     * taken from the selection, see the constructor.
     */
    private double modelLeft, modelRight, modelBottom, modelTop,
            modelWidth, modelHeight;
    /**
     * Pixels per model unit horizontally and vertically; they are equal unless the request carries
     * scale_height.
     */
    private double fw, fh;
    private Color highlight_color;
    private float highlight_alpha;
    /**
     * Pixel width of the outline drawn around selected polygons; any value of zero or below,
     * including the -1 used when the parameter is missing or unparsable, turns the outline off and
     * keeps the highlight as a fill.
     */
    private int highlight_boundary = -1;
    /**
     * Both are reassigned by getImage for every object before it is drawn; scale_factor multiplies
     * line widths, dash lengths, hatch distances and texture sizes, text_factor multiplies text
     * and texture font heights.
     */
    private double scale_factor, text_factor;
    /**
     * Handed to the PNG and GIF encoders at the end; stays null unless the request or view names
     * one or the background is "transparent".
     */
    private Color transparent_color = null;
    /**
     * Keys (layer, grid size, params) of adapter rasters already drawn into this image, so
     * repeated raster objects with the same key trigger only one remote fetch.
     */
    private Hashtable rasterAdapterParams;
    /**
     * URLs of proxy polygons already rendered into this image; a second polygon with the same URL
     * is skipped.
     */
    private Hashtable proxyParams;
    /**
     * A style table with no entries, used for the selection lines so they keep the polyline's own
     * width, style and colour.
     */
    private final Hashtable emptyHashtable = new Hashtable(0);
    /**
     * Static cache of the configured minimum area; -1 means not yet read, so only the first
     * getImage call in the process asks the configuration.
     */
    private static double configMinArea = -1;

    /**
     * Creates the canvas, the rendering hints, the model-to-pixel mapping, the highlight settings
     * and the transparency colour, then paints the background; all later drawing relies on this
     * state being complete.
     */
    public GraphicView(IServerSelection sel, int width, int height,
                       Hashtable ips, Hashtable view, boolean alpha_channel) {
        this.width = width;
        this.height = height;
        ids = sel.getIds();
        // Only the alpha variant (chosen by getImage for the png format) keeps per-pixel
        // transparency; the RGB variant stores no alpha channel.
        if (alpha_channel) {
            image = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);
            image.setAccelerationPriority(1.0f);
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setAccelerationPriority(1.0f);
        }
        graphics = image.createGraphics();

        // Captured before any hint is changed, so h_low holds the graphics context's defaults.
        h_low = graphics.getRenderingHints();

        h_high = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        h_high.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        h_high.put(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        // Only the exact option value "HIGH" selects antialiased rendering as the default; a
        // missing option or any other value gives the low-quality hints.
        if (
                ConfigDB.getOptionNVL("QUALITY_DEFAULT", "LOW").equals("HIGH")
        ) h_default = h_high;
        else h_default = h_low;

        double minX = sel.getMinX();
        double maxX = sel.getMaxX();
        double minY = sel.getMinY();
        double maxY = sel.getMaxY();

        // Working copies of the bounds; they are replaced by the rotated corner points when a
        // non-zero angle is requested.
        double minXOriginal = minX;
        double minYOriginal = minY;
        double maxXOriginal = maxX;
        double maxYOriginal = maxY;

        // With a non-zero angle the points p1 and p2 are rotated about their midpoint and become
        // the bounds. Example: p1=(0,0), p2=(10,10), angle 90 gives midpoint (5,5), min=(0,10) and
        // max=(10,0). The four p keys are then required; a missing one makes parseDouble throw,
        // and getImage returns null.
        if (ips.get("angle") != null) {
            double angle = Double.parseDouble((String) ips.get("angle"));
            if (angle != 0.0) {
                double p1x = Double.parseDouble((String) ips.get("p1x"));
                double p1y = Double.parseDouble((String) ips.get("p1y"));
                double p2x = Double.parseDouble((String) ips.get("p2x"));
                double p2y = Double.parseDouble((String) ips.get("p2y"));
                // Degrees to radians, as the cos and sin calls below need.
                angle = angle * Math.PI / 180.0;
                double distanceX = (p2x - p1x) / 2;
                double distanceY = (p2y - p1y) / 2;
                double centroidX = p1x + distanceX;
                double centroidY = p1y + distanceY;
                minXOriginal = centroidX + Math.cos(angle) * (p1x - centroidX) + Math.sin(angle) * (p1y - centroidY);
                minYOriginal = centroidY - Math.sin(angle) * (p1x - centroidX) + Math.cos(angle) * (p1y - centroidY);
                maxXOriginal = centroidX + Math.cos(angle) * (p2x - centroidX) + Math.sin(angle) * (p2y - centroidY);
                maxYOriginal = centroidY - Math.sin(angle) * (p2x - centroidX) + Math.cos(angle) * (p2y - centroidY);
                minX = minXOriginal;
                minY = minYOriginal;
                maxX = maxXOriginal;
                maxY = maxYOriginal;
            }
        }

        modelLeft = minX;
        modelRight = maxX;
        modelBottom = minY;
        // With scale_height the selection box is stretched to fill the image exactly, so fw and fh
        // can differ and shapes may be distorted.
        if (ips.get("scale_height") != null) {
            modelWidth = modelRight - modelLeft;
            fw = width / modelWidth;
            modelTop = maxY;
            modelHeight = modelTop - modelBottom;
            fh = height / modelHeight;
        } else {
            // Without scale_height one scale serves both axes and the top edge follows from the
            // image height. Example: width 800, height 400, x from 0 to 1600 gives fw = 0.5 and
            // modelTop = minY + 400 / 0.5 = minY + 800, whatever the selection's maxY was.
            modelWidth = modelRight - modelLeft;
            fw = width / modelWidth;
            modelTop = modelBottom + height / fw;
            modelHeight = modelTop - modelBottom;
            fh = fw;
        }
        imageRect = new Rectangle(0, 0, width, height);

        rasterAdapterParams = new Hashtable(10);
        proxyParams = new Hashtable(10);

        // A selection query takes precedence: its highlight_color is used even when ids is empty.
        // Without a query, a colour is looked up only when ids has entries, first in the request
        // parameters, then in the configuration; red and alpha 0.5 are the fallbacks when parsing
        // fails.
        if (sel.getQuery() != null) {
            Hashtable query = sel.getQuery();
            String cs = (String) query.get("highlight_color");
            if (cs != null) {
                highlight_color = parseColor(cs, new Color(255, 0, 0));
                highlight_alpha = parseAlpha(cs, 0.5f);
            }
        } else if (ids != null && ids.size() > 0) {
            String cs = (String) ips.get("highlight_color");
            if (cs == null) cs = ConfigDB.getHighlightColor();
            if (cs != null) {
                highlight_color = parseColor(cs, new Color(255, 0, 0));
                highlight_alpha = parseAlpha(cs, 0.5f);
            }
        }

        // A missing parameter makes parseInt throw as well, so both absence and garbage end at -1.
        try {
            highlight_boundary = Integer.parseInt((String) ips.get("highlight_boundary"));
        } catch (Exception e) {
            highlight_boundary = -1;
        }

        // The suffix ",0.0" gives parseColor a fourth element of zero, so the colour comes out
        // fully transparent; "255,255,255" becomes (255,255,255,0). If the value already has an
        // alpha element the appended one is a fifth element and ignored. The request parameter
        // wins over the view.
        if (ips.get("transparent_color") != null) {
            String value = (String) ips.get("transparent_color");
            if (value != null)
                transparent_color = parseColor(value + ",0.0", new Color(255, 255, 255, 0));
        } else if (view != null) {
            String value = (String) view.get("transparent_color");
            if (value != null)
                transparent_color = parseColor(value + ",0.0", new Color(255, 255, 255, 0));
        }

        // "transparent" in any letter case reuses transparent_color, creating a white zero-alpha
        // colour when none was set; any other value is parsed as a colour and falls back to white.
        Color background_color = Color.white;
        if (ips.get("background_color") != null) {
            String value = (String) ips.get("background_color");
            if (value.toLowerCase().equals("transparent")) {
                if (transparent_color == null) transparent_color = new Color(255, 255, 255, 0);
                background_color = transparent_color;
            } else {
                background_color = parseColor(value, Color.white);
            }
        } else if (view != null && view.get("background_color") != null) {
            String value = (String) view.get("background_color");
            if (value.toLowerCase().equals("transparent")) {
                if (transparent_color == null) transparent_color = new Color(255, 255, 255, 0);
                background_color = transparent_color;
            } else {
                background_color = parseColor(value, Color.white);
            }
        }
        // The whole canvas is painted first because every later painter draws over it.
        graphics.setColor(background_color);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Example: fw 0.5, modelLeft 100, modelX 300 gives round(0.5 * 200) = 100.
     */
    private int getScreenX(double modelX) {
        return (int) Math.round(fw * (modelX - modelLeft));
    }

    /**
     * Model y grows upward while screen y grows downward, so the distance is measured from
     * modelTop. Example: modelTop 900, fh 0.5, modelY 700 gives 100.
     */
    private int getScreenY(double modelY) {
        return (int) Math.round(fh * (modelTop - modelY));
    }

    /**
     * Linear scan over ids with null entries skipped; drawPolygon calls this several times per
     * polygon, so the cost grows with the number of selected ids.
     */
    private boolean isSelected(ClientGraphics g) {
        if (ids == null) return false;
        for (int i = 0; i < ids.size(); i++) {
            Long id = (Long) ids.elementAt(i);
            if (id != null && g.getId() == id) return true;
        }
        return false;
    }

    /**
     * Selected objects use the highlight colour and alpha when one is configured; everything else
     * uses the given colour with the magnitude of the object's alpha. The absolute value matters
     * because getImage negates a polygon's alpha as a marker when the layer overrides its colour.
     */
    private void setColor(Graphics2D g2d, ClientGraphics g, Color c) {
        if (isSelected(g)) {
            if (highlight_color != null) {
                g2d.setColor(highlight_color);
                g2d.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, highlight_alpha));
            } else {
                g2d.setColor(c);
                g2d.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, Math.abs(g.getAlpha())));
            }
        } else {
            g2d.setColor(c);
            g2d.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, Math.abs(g.getAlpha())));
        }
    }

    /**
     * Only the exact lowercase values "low" and "high" switch quality; null or anything else gives
     * the default. setRenderingHints replaces the whole hint set.
     */
    private void setQuality(Graphics2D g, String quality) {
        if (quality == null) {
            g.setRenderingHints(h_default);
        } else if (quality.equals("low")) {
            g.setRenderingHints(h_low);
        } else if (quality.equals("high")) {
            g.setRenderingHints(h_high);
        } else {
            g.setRenderingHints(h_default);
        }
    }

    /**
     * Derives the pixel radius as the screen distance of x + r from x, so only fw matters; a
     * negative result is made positive and anything under 5 pixels is raised to 5. Example: fw
     * 0.5, r 4 gives 2, drawn as 5. xi and yi are the top-left corner of the bounding square.
     */
    private void drawCircle(ClientCircle c) {
        int ri = getScreenX(c.getX() + c.getR())
                - getScreenX(c.getX());
        int xi = getScreenX(c.getX()) - ri;
        int yi = getScreenY(c.getY()) - ri;
        boolean fill = c.getFill();
        if (ri < 0) ri = -1 * ri;
        if (ri < 5) ri = 5;
        setColor(graphics, c, c.getColor());

        float width = c.getWidth();
        // Positive widths are model units scaled by the mean of fw and fh, others are pixels.
        // Example: width 2 with fw = fh = 0.5 gives 1 pixel; width -3 gives 3 pixels.
        if (width > 0.0) width = (float) ((fw + fh) * 0.5 * width);
        else width = Math.abs(width);
        float f = (float) ((fw + fh) * 0.5);
        BasicStroke s;
        // Styles 1 to 5 are dash patterns whose lengths are multiples of f, so dashes grow with
        // the zoom; style 0 and unknown styles are solid.
        switch (c.getLStyle()) {
            case 0:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL);
                break;
            case 1:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL, 0,
                        new float[]{f * 12, f * 12}, 0);
                break;
            case 2:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL, 0,
                        new float[]{f * 2, f * 2}, 0);
                break;
            case 3:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL, 0,
                        new float[]{f * 12, f * 2, f * 2, f * 2}, 0);
                break;
            case 4:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL, 0,
                        new float[]{f * 12, f * 2, f * 2, f * 2, f * 2, f * 2}, 0);
                break;
            case 5:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL, 0,
                        new float[]{f * 2, f * 2, f * 2, f * 2, f * 2, f * 12}, 0);
                break;
            default:
                s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        }
        // The previous stroke is put back after the oval so later painters are not left with this
        // dash pattern.
        Stroke oldStroke = graphics.getStroke();
        graphics.setStroke(s);

        if (fill) graphics.fillOval(xi, yi, 2 * ri, 2 * ri);
        else graphics.drawOval(xi, yi, 2 * ri, 2 * ri);
        graphics.setStroke(oldStroke);
    }

    /**
     * line_width is preferred over width, and the default applies when both are missing; both must
     * be Double values or the cast throws. Positive widths are model units, non-positive ones
     * pixels, and the result is multiplied by scale_factor. Example: line_width 2, fw = fh = 0.5,
     * scale_factor 2 gives 2 pixels; default -1 with scale_factor 1 gives 1 pixel.
     */
    private float getLineWidth(Hashtable layer, float default_width) {
        Double line_width = (Double) layer.get("line_width");
        if (line_width == null) line_width = (Double) layer.get("width");
        float width;
        if (line_width == null) width = default_width;
        else width = (float) line_width.doubleValue();
        if (width > 0.0) width = (float) ((fw + fh) * 0.5 * width);
        else width = Math.abs(width);
        return (float) scale_factor * width;
    }

    /**
     * Stroke cache shared by all instances because both fields are static; a new BasicStroke is
     * built only when the key of pattern, scale_factor, width and, for explicit patterns, cap and
     * join style changes.
     */
    private static String lastKey = "";
    private static BasicStroke lastStroke = null;

    /**
     * Sets the colour first (line_color or the given default, both through setColor so
     * highlighting and alpha apply) and then the stroke; line_style is preferred over lstyle and
     * the default style applies when both are missing.
     */
    private void setLineStyle(Graphics2D graphic2d, ClientGraphics g, Hashtable layer,
                              float default_width, int default_lstyle, Color default_color) {
        float width = getLineWidth(layer, default_width);

        Integer line_style = (Integer) layer.get("line_style");
        if (line_style == null) line_style = (Integer) layer.get("lstyle");

        String line_color = (String) layer.get("line_color");
        if (line_color != null) {
            Vector rgb = StringUtil.toVector(line_color);
            int cr = Integer.parseInt((String) rgb.elementAt(0));
            int cg = Integer.parseInt((String) rgb.elementAt(1));
            int cb = Integer.parseInt((String) rgb.elementAt(2));
            setColor(graphic2d, g, new Color(cr, cg, cb));
        } else {
            setColor(graphic2d, g, default_color);
        }
        BasicStroke s = null;

        // Scale for dash lengths: scale_factor times the mean pixels per model unit.
        float f = (float) scale_factor * (float) ((fw + fh) * 0.5);

        // An explicit pattern is a list of dash lengths: positive entries are model units times f,
        // others are pixels times scale_factor. Example: "2,-3" with f = 1 and scale_factor 1
        // gives {2, 3}. Cap and join default to butt and bevel, and unknown names fall back to the
        // same.
        String line_pattern = (String) layer.get("line_pattern");
        if (line_pattern != null) {
            String key = line_pattern + "$$" + scale_factor + "$$" + width + "$$" + layer.get("line_capstyle") + "$$" + layer.get("line_joinstyle");
            if (!lastKey.equals(key)) {
                Vector pelements = StringUtil.toVector(line_pattern);
                float[] stroke = new float[pelements.size()];
                for (int i = 0; i < pelements.size(); i++) {
                    float si = Float.parseFloat((String) pelements.elementAt(i));
                    if (si > 0.0) si = f * si;
                    else si = (float) scale_factor * Math.abs(si);
                    stroke[i] = si;
                }

                int cap = BasicStroke.CAP_BUTT;
                int join = BasicStroke.JOIN_BEVEL;

                String capstyle = (String) layer.get("line_capstyle");
                if (capstyle != null) {
                    if (capstyle.equals("round")) {
                        cap = BasicStroke.CAP_ROUND;
                    } else if (capstyle.equals("square")) {
                        cap = BasicStroke.CAP_SQUARE;
                    } else {
                        cap = BasicStroke.CAP_BUTT;
                    }
                }

                String joinstyle = (String) layer.get("line_joinstyle");
                if (joinstyle != null) {
                    if (joinstyle.equals("miter")) {
                        join = BasicStroke.JOIN_MITER;
                    } else if (joinstyle.equals("round")) {
                        join = BasicStroke.JOIN_ROUND;
                    } else {
                        join = BasicStroke.JOIN_BEVEL;
                    }
                }

                s = new BasicStroke(width, cap, join, 1.0f, stroke, 0.0f);
                lastKey = key;
                lastStroke = s;
            }
        } else {
            // Numeric styles are turned into a string so they share the key format and cache with
            // explicit patterns; styles 1 to 5 are dash patterns in steps of 1.2 f and 0.2 f, and
            // 0 or unknown values are solid.
            int lstyle;
            if (line_style == null) lstyle = default_lstyle;
            else lstyle = line_style.intValue();
            line_pattern = "" + lstyle;
            String key = line_pattern + "$$" + scale_factor + "$$" + width;

            if (!lastKey.equals(key)) {
                switch (lstyle) {
                    case 0:
                        s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_BEVEL);
                        break;
                    case 1:
                        s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_BEVEL, 0,
                                new float[]{f * 1.2f, f * 1.2f}, 0);
                        break;
                    case 2:
                        s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_BEVEL, 0,
                                new float[]{f * 0.2f, f * 0.2f}, 0);
                        break;
                    case 3:
                        s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_BEVEL, 0,
                                new float[]{f * 1.2f, f * 0.2f, f * 0.2f, f * 0.2f}, 0);
                        break;
                    case 4:
                        s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_BEVEL, 0,
                                new float[]{f * 1.2f, f * 0.2f, f * 0.2f, f * 0.2f, f * 0.2f, f * 0.2f}, 0);
                        break;
                    case 5:
                        s = new BasicStroke(width, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_BEVEL, 0,
                                new float[]{f * 0.2f, f * 0.2f, f * 0.2f, f * 0.2f, f * 0.2f, f * 1.2f}, 0);
                        break;
                    default:
                        s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
                }
                lastKey = key;
                lastStroke = s;
            }

        }
        // Runs even when the cache key matched, so a context whose stroke was changed elsewhere
        // gets the cached stroke back.
        if (graphic2d.getStroke() != lastStroke) graphic2d.setStroke(lastStroke);
    }

    /**
     * Takes precomputed pixel arrays from the layer when drawPolygon or drawPolygonHatch left them
     * there, otherwise converts the polyline's model points. A masked copy may be drawn first,
     * then the line itself, then optional labels along it.
     */
    private void drawPolyline(Graphics2D g, ClientPolyline l, Hashtable layer, Hashtable ips, boolean isHatch) {
        int[] xi, yi;

        int[] linex = (int[]) layer.get("screen_line_x");
        int[] liney = (int[]) layer.get("screen_line_y");
        if (linex != null && liney != null) {
            xi = linex;
            yi = liney;
        } else {
            double[] x = l.getX();
            double[] y = l.getY();
            int pcount = x.length;
            xi = new int[pcount];
            yi = new int[pcount];
            for (int i = 0; i < pcount; i++) {
                xi[i] = getScreenX(x[i]);
                yi[i] = getScreenY(y[i]);
            }
        }

        // With mask_line ON the line is drawn once more underneath from a copy whose mask_line_*
        // keys lose the "mask_" prefix, e.g. mask_line_width becomes line_width. mask_line is
        // removed from the copy so the recursive call does not mask again.
        String mask_line = (String) layer.get("mask_line");
        if (mask_line != null && mask_line.equalsIgnoreCase("ON")) {
            Hashtable clone = new Hashtable();
            clone.putAll(layer);
            clone.remove("mask_line");

            Enumeration iterate = clone.keys();
            while (iterate.hasMoreElements()) {
                String keystr = (String) iterate.nextElement();
                if (keystr.toLowerCase().startsWith("mask_line")) {
                    Object value = clone.remove(keystr);
                    if (value == null) continue;
                    clone.put(keystr.toLowerCase().replaceFirst("mask_", ""), value);
                }
            }
            drawPolyline(g, l, clone, ips, isHatch);
        }
        setLineStyle(g, l, layer, l.getWidth(), l.getLStyle(), l.getColor());
        BasicStroke currentStroke = (BasicStroke) g.getStroke();

        // Lines with a zero stroke width are not drawn here but at the very end, after any label
        // stroke has been installed.
        if (currentStroke.getLineWidth() != 0.0f)
            g.drawPolyline(xi, yi, xi.length);

        //draw label at line.
        if (layer.get("text_text") != null) {
            // Hatch tiles get one label at the middle of their vertical line: the tile line runs
            // from (0,0) to (0,sep), so half of its height is used for both coordinates. Example:
            // sep 20 puts the label at (10,10) in the tile.
            if (isHatch) {
                Stroke oldStroke = g.getStroke();
                g.setStroke(new BasicStroke(0.0f));
                int pos = (yi[1] - yi[0]) / 2;
                layer.put("screen_pixel_x", Integer.valueOf(pos));
                layer.put("screen_pixel_y", Integer.valueOf(pos));
                ClientText clientText = new ClientText("", "", 0, 0, 1, ClientText.HALI_CENTER, ClientText.VALI_HALF, 0, 0, 0, 0);
                clientText.setAlpha(1.0f);
                drawText(g, clientText, layer, ips);
                g.setStroke(oldStroke);
                return;
            } else {
                double ldistance = 10.0d;

                Double line_distance = (Double) layer.get("line_distance");
                if (line_distance != null) ldistance = line_distance;

                // Label spacing along normal lines: line_distance (10 when missing) in model units
                // converted with fw. Example: 10 units at fw 0.5 gives 5 pixels.
                int scaledDistance = (int) Math.round(fw * ldistance);
                // Drawing the polyline again with this stroke places the labels: each markPoint
                // call receives a point and an angle and draws text_text there via drawText. It
                // saves and restores the colour and stroke of the shared graphics field because
                // drawText changes both.
                g.setStroke(new ControlPointsStroke(scaledDistance, new BasicStroke(0.0f), g) {
                    public void markPoint(GeneralPath path, float x, float y, float angle) {
                        Stroke oldStroke = graphics.getStroke();
                        Color oldColor = graphics.getColor();
                        layer.put("screen_pixel_x", Integer.valueOf((int) x));
                        layer.put("screen_pixel_y", Integer.valueOf((int) y));
                        ClientText clientText = new ClientText("", "", 0, 0, 1, ClientText.HALI_CENTER, ClientText.VALI_HALF, 0, 0, angle, 0);
                        clientText.setAlpha(1.0f);
                        GraphicView.this.drawText(graphics, clientText, layer, ips);
                        graphics.setColor(oldColor);
                        graphics.setStroke(oldStroke);
                    }
                });
                if (currentStroke.getLineWidth() != 0.0f)
                    g.drawPolyline(xi, yi, xi.length);
            }
        }

        // For zero-width lines the stroke here is either the line style or, when labels are
        // configured, the label stroke, so this single call does the drawing in both cases.
        if (currentStroke.getLineWidth() == 0.0f)
            g.drawPolyline(xi, yi, xi.length);

    }

    /**
     * MediaTracker needs a Component; this empty one exists only so drawProxyPolygon can wait for
     * image decoding.
     */
    final Component aComponent = new Component() {
    };
    final MediaTracker mTracker = new MediaTracker(aComponent);

    /**
     * Renders the polygon's URL as another image with the same selection, size and layers and
     * paints it over the whole canvas with the polygon's alpha. Each URL is rendered once per
     * image; errors are logged and reported as false.
     */
    private boolean drawProxyPolygon(IServerSelection s, int width, int height,
                                     Hashtable ips, Hashtable view, Vector layers, ClientPolygon p) {
        try {
            if (proxyParams.get(p.getURL()) != null) return false;
            proxyParams.put(p.getURL(), "ON");

            // The remote request is forced to a transparent background so the map below shows
            // through; the caller's value is put back only if one was set before.
            String background_color = (String)
                    ips.get("background_color");
            ips.put("background_color", "transparent");
            ImageSession is = new ImageSession(p.getURL());
            Vector results = is.getImage(s, width, height,
                    ips, view, layers, null);
            if (background_color != null)
                ips.put("background_color", background_color);

            // The result is read with getImage's own layout: image bytes at index 0 and the info
            // flag at index 2. waitForID blocks until the bytes are decoded, because drawImage
            // would otherwise paint an incomplete image.
            Image img = Toolkit.getDefaultToolkit().createImage((byte[]) results.elementAt(0));
            mTracker.addImage(img, 1);
            mTracker.waitForID(1);
            Boolean has_info = (Boolean) results.elementAt(2);
            graphics.setComposite(java.awt.AlphaComposite.getInstance(
                    java.awt.AlphaComposite.SRC_OVER, p.getAlpha()));
            graphics.drawImage(img, 0, 0, width, height, null);
            return has_info.booleanValue();
        } catch (Exception e) {
            Log.error("unable to draw proxy polygon " + p.getURL(), e);
            return false;
        }
    }

    /**
     * A negative sattr, no styles table, or no entry for that number returns the layer itself, not
     * a copy. Otherwise a new table is built in which the style's entries override the layer's.
     * Example: styles {"3": {fill_color: "0,0,255"}} with sattr 3 gives a copy with a blue fill.
     */
    private static Hashtable getStyle(Hashtable layer, int sattr) {
        if (sattr < 0) return layer;
        Hashtable styles = (Hashtable) layer.get("styles");
        if (styles == null) return layer;
        Hashtable style = (Hashtable) styles.get("" + sattr);
        if (style == null) return layer;
        Hashtable mergedLayer = new Hashtable();
        mergedLayer.putAll(layer);
        mergedLayer.putAll(style);
        return mergedLayer;
    }

    /**
     * Paints one polygon in layers: fill, optional hatch, optional texture, outline, then the
     * highlight boundary of a selected polygon. Returns whether the polygon carries a URL, which
     * getImage collects as the info flag.
     */
    private boolean drawPolygon(ClientPolygon s, Hashtable layer, Hashtable ips) {
        // Boundaries arrive as alternating x and y arrays; even-odd winding makes inner rings
        // holes in the fill.
        GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        Enumeration e = s.getBoundaries();
        while (e.hasMoreElements()) {
            double[] x = (double[]) e.nextElement();
            double[] y = (double[]) e.nextElement();
            int pcount = x.length;
            int[] xi = new int[pcount];
            int[] yi = new int[pcount];
            for (int i = 0; i < pcount; i++) {
                xi[i] = getScreenX(x[i]);
                yi[i] = getScreenY(y[i]);
            }
            p.append(new Polygon(xi, yi, pcount), false);
        }
        Rectangle bounds = p.getBounds();
        // Polygons whose pixel bounding box covers at most one pixel are counted in ignored and
        // not drawn at all. Example: 1 x 1 is skipped, 2 x 1 is drawn.
        if (bounds.getWidth() * bounds.getHeight() <= 1.0) {
            ignored++;
            return false;
        }

        // fill_color is read as three integers; fewer elements or non-numbers throw, and the
        // exception ends the whole image in getImage.
        String fill_color = (String) layer.get("fill_color");
        if (fill_color != null) {
            Vector rgb = StringUtil.toVector(fill_color);
            int cr = Integer.parseInt((String) rgb.elementAt(0));
            int cg = Integer.parseInt((String) rgb.elementAt(1));
            int cb = Integer.parseInt((String) rgb.elementAt(2));
            setColor(graphics, s, new Color(cr, cg, cb));
        } else setColor(graphics, s, s.getColor());

        // With a boundary width set, selected polygons keep their own fill colour and alpha; the
        // highlight is then shown only by the outline drawn at the end.
        if (highlight_boundary > 0) {
            graphics.setColor(s.getColor());
            graphics.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, Math.abs(s.getAlpha())));
        }

        // The checks below: selected polygons always get a fill, unselected ones with fill_alpha
        // at or below 0.01 get none, and a missing fill_alpha keeps the composite set above.
        Double fill_alpha = (Double) layer.get("fill_alpha");

        // fill_alpha does not apply to selected polygons
        if (!isSelected(s) && fill_alpha != null)
            graphics.setComposite(java.awt.AlphaComposite.getInstance(
                    java.awt.AlphaComposite.SRC_OVER, fill_alpha.floatValue()));

        if (isSelected(s) ||   // Always show polygon regardless of fill_alpha, when selected.
                fill_alpha == null ||                  // Default behaviour
                ((fill_alpha != null) && (fill_alpha > 0.01)))    // Show polygon when fill_alpha>0.01
            graphics.fill(p);

        // Default -1 means one pixel times scale_factor, so a plain outline is drawn unless the
        // layer sets a zero width or a fill_line value.
        float bwidth = getLineWidth(layer, -1.0f);
        String hatchs = (String) layer.get("hatch");
        boolean drawLineString = true;
        // Hatch distance is 10 model units times scale_factor unless hatch_distance overrides it;
        // "cross" adds a second pass turned by 90 degrees, e.g. 30 becomes -60 and 0 becomes 90.
        // The clip and composite are restored afterwards.
        if (hatchs != null) {
            double hatch_distance = 10d * scale_factor;
            double hatch_angle = 0d;

            Double distance = (Double) layer.get("hatch_distance");
            if (distance != null) hatch_distance = scale_factor * distance;
            Double angle = (Double) layer.get("hatch_angle");
            if (angle != null) hatch_angle = angle;

            Composite oldComposite = graphics.getComposite();
            Double hatch_alpha = (Double) layer.get("hatch_alpha");
            if (hatch_alpha != null)
                graphics.setComposite(java.awt.AlphaComposite.getInstance(
                        java.awt.AlphaComposite.SRC_OVER, hatch_alpha.floatValue()));

            Shape oldClip = graphics.getClip();
            Rectangle2D pBounds = p.getBounds2D();
            double x1 = pBounds.getMinX();
            double x2 = pBounds.getMaxX();
            double y1 = pBounds.getMinY();
            double y2 = pBounds.getMaxY();
            if (pBounds.getMinX() < 0.0) {
                x1 = 0.0;
                x2 = pBounds.getMaxX() - pBounds.getMinX();
            }
            if (pBounds.getMinY() < 0.0) {
                y1 = 0.0;
                y2 = pBounds.getMaxY() - pBounds.getMinY();
            }
            Rectangle clip = new Rectangle((int) x1, (int) y1, (int) x2, (int) y2);
            // Intersecting the clip with the polygon limits the hatch fill to its interior; it
            // must happen before drawPolygonHatch, which fills the current clip.
            graphics.clip(p);
            drawPolygonHatch(graphics, hatch_distance, hatch_angle, clip, layer, ips);
            if (hatchs.equalsIgnoreCase("cross")) {
                if (hatch_angle > 0) hatch_angle -= 90;
                else hatch_angle += 90;
                drawPolygonHatch(graphics, hatch_distance, hatch_angle, clip, layer, ips);
            }
            graphics.setClip(oldClip);
            graphics.setComposite(oldComposite);
        }
        // texture is a list of type, font name, character, height, two tile extents and a glyph
        // offset; all numbers are multiplied by scale_factor. A positive height means model units
        // converted with fh, otherwise all values are pixels. Example: height 2 at fh 5 gives a
        // 10-pixel glyph.
        String texture = (String) layer.get("texture");
        if (texture != null) {
            Vector args = StringUtil.toVector(texture);
            String type = (String) args.elementAt(0);
            String font = (String) args.elementAt(1);
            String ch = (String) args.elementAt(2);
            double dheight = scale_factor * Double.parseDouble((String) args.elementAt(3));
            double dext1 = scale_factor * Double.parseDouble((String) args.elementAt(4));
            double dext2 = scale_factor * Double.parseDouble((String) args.elementAt(5));
            double dx = scale_factor * Double.parseDouble((String) args.elementAt(6));
            double dy = scale_factor * Double.parseDouble((String) args.elementAt(7));
            int height, ext1, ext2, x, y;
            if (dheight > 0.0) {
                height = (int) Math.round(fh * dheight);
                ext1 = (int) Math.round(fh * dext1);
                ext2 = (int) Math.round(fh * dext2);
                x = (int) Math.round(fh * dx);
                y = (int) Math.round(fh * dy);
            } else {
                height = (int) Math.round(Math.abs(dheight));
                ext1 = (int) Math.round(dext1);
                ext2 = (int) Math.round(dext2);
                x = (int) Math.round(dx);
                y = (int) Math.round(dy);
            }

            // Tiles no wider and no taller than one pixel are skipped; "chess" doubles the tile
            // and draws a second glyph diagonally offset.
            if (ext1 > 1 || ext2 > 1) {
                BufferedImage bi = null;
                if (type.equals("chess")) bi = new BufferedImage(2 * ext1, 2 * ext2, BufferedImage.TYPE_INT_ARGB);
                else bi = new BufferedImage(ext1, ext2, BufferedImage.TYPE_INT_ARGB);
                Graphics2D big = bi.createGraphics();
                big.setRenderingHints(h_high);

                String texture_debug = (String) layer.get("texture_debug");
                if (texture_debug != null && texture_debug.equals("on")) {
                    big.setColor(Color.blue);
                    big.drawLine(0, 0, ext1 - 1, 0);
                    big.drawLine(ext1 - 1, 0, ext1 - 1, ext2 - 1);
                    big.drawLine(ext1 - 1, ext2 - 1, 0, ext2 - 1);
                    big.drawLine(0, ext2 - 1, 0, 0);
                }

                Double texture_alpha = (Double) layer.get("texture_alpha");
                if (texture_alpha != null)
                    big.setComposite(java.awt.AlphaComposite.getInstance(
                            java.awt.AlphaComposite.SRC_OVER, texture_alpha.floatValue()));

                String texture_color = (String) layer.get("texture_color");
                if (texture_color != null)
                    big.setColor(parseColor(texture_color, Color.black));
                else
                    big.setColor(new Color(128, 128, 128));

                big.setFont(new Font(font, Font.PLAIN, (int) Math.round(height * text_factor)));
                // The baseline is measured up from the tile's bottom edge, so y lifts the glyph
                // above it.
                big.drawString(ch, x, ext2 - y);
                if (type.equals("chess")) {
                    big.drawString(ch, ext1 + x, 2 * ext2 - y);
                }
                // setPaint replaces the colour as paint; later painters are unaffected because
                // each calls setColor first. The texture is filled fully opaque regardless of the
                // polygon's alpha.
                TexturePaint tp = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
                graphics.setPaint(tp);
                graphics.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, 1.0f));
                graphics.fill(p);
            }
        }

        // A missing fill_line or "OFF" turns the styled outline off; any other value draws it
        // through drawPolyline with all line settings. "OFF" also suppresses the plain outline,
        // which needs fill_line to be missing.
        String fill_line = (String) layer.get("fill_line");
        if (fill_line == null) drawLineString = false;
        else if (fill_line != null && fill_line.equalsIgnoreCase("OFF")) drawLineString = false;

        // A negative alpha, set by getImage when a layer colour overrides a polygon, suppresses
        // both outline variants here.
        if (drawLineString && s.getAlpha() > 0.0f) {
            Stroke oldStroke = graphics.getStroke();
            // A blank polyline with width -1 (one pixel) and alpha 1, so the outline colour and
            // opacity come from the layer and its default colour rather than the polygon.
            ClientPolyline polyline = new ClientPolyline(0, -1f, "");
            polyline.setAlpha(1.0f);
            Enumeration e1 = s.getBoundaries();
            while (e1.hasMoreElements()) {
                double[] x = (double[]) e1.nextElement();
                double[] y = (double[]) e1.nextElement();
                int pcount = x.length;
                int[] xi = new int[pcount];
                int[] yi = new int[pcount];
                for (int i = 0; i < pcount; i++) {
                    xi[i] = getScreenX(x[i]);
                    yi[i] = getScreenY(y[i]);
                }
                // The pixel arrays travel to drawPolyline through the layer table and are removed
                // afterwards, so later objects sharing this layer convert their own coordinates
                // again.
                layer.put("screen_line_x", xi);
                layer.put("screen_line_y", yi);
                drawPolyline(graphics, polyline, layer, ips, false);
            }
            layer.remove("screen_line_x");
            layer.remove("screen_line_y");
            graphics.setStroke(oldStroke);
        } else if (fill_line == null && (bwidth != 0.0f && s.getAlpha() > 0.0f)) {
            // Plain outline path: line style from the layer with black and solid as defaults, one
            // drawPolyline per boundary ring.
            Stroke oldStroke = graphics.getStroke();
            setLineStyle(graphics, s, layer, -1f, 0, Color.black);
            Enumeration e1 = s.getBoundaries();
            while (e1.hasMoreElements()) {
                double[] x = (double[]) e1.nextElement();
                double[] y = (double[]) e1.nextElement();
                int pcount = x.length;
                int[] xi = new int[pcount];
                int[] yi = new int[pcount];
                for (int i = 0; i < pcount; i++) {
                    xi[i] = getScreenX(x[i]);
                    yi[i] = getScreenY(y[i]);
                }
                graphics.drawPolyline(xi, yi, xi.length);
            }
            graphics.setStroke(oldStroke);
        }

        // The highlight outline uses highlight_boundary directly as a pixel width, unscaled by
        // zoom or scale_factor.
        if (isSelected(s) && highlight_boundary > 0) {
            Stroke oldStroke = graphics.getStroke();
            graphics.setColor(highlight_color);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, highlight_alpha));
            BasicStroke str = new BasicStroke(highlight_boundary, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
            graphics.setStroke(str);
            graphics.draw(p);
            graphics.setStroke(oldStroke);
        }
        return !s.getURL().equals("");
    }

    private void drawPolygonHatch(Graphics2D g, double hatch_distance,
                                  double hatch_angle, Rectangle clip, Hashtable layer, Hashtable ips) {
        double sep = hatch_distance * fw;
        if (sep < 1.0d) return;

        // The tile fill below happens in rotated space, which turns the vertical tile line into
        // lines at the hatch angle; the rotation is undone before returning.
        graphics.rotate(Math.toRadians(hatch_angle));
        BufferedImage bim = null;
        Graphics2D g2 = null;
        Rectangle r = null;
        // The copy drops the polygon's own mask_line and renames hatch_line_* and
        // hatch_mask_line_* keys without "hatch_", e.g. hatch_line_width to line_width, so only
        // hatch settings style the hatch line and hatch_mask_line can switch masking on.
        Hashtable clone = new Hashtable();
        clone.putAll(layer);
        clone.remove("mask_line");

        Enumeration iterate = clone.keys();
        while (iterate.hasMoreElements()) {
            String keystr = (String) iterate.nextElement();
            if (keystr.toLowerCase().startsWith("hatch_line") ||
                    keystr.toLowerCase().startsWith("hatch_mask_line")
            ) {
                Object value = clone.remove(keystr);
                if (value == null) continue;
                clone.put(keystr.toLowerCase().replaceFirst("hatch_", ""), value);
            }
        }

        // a single hatch line in a sep x sep tile, repeated by a TexturePaint
        bim = new BufferedImage((int) sep, (int) sep, BufferedImage.TYPE_INT_ARGB);
        r = new Rectangle(0, 0, (int) sep, (int) sep);
        g2 = bim.createGraphics();
        int[] line_x = new int[2];
        int[] line_y = new int[2];
        line_x[0] = 0;
        line_x[1] = 0;
        line_y[0] = 0;
        line_y[1] = (int) sep;

        ClientPolyline polyline = new ClientPolyline(0, 1.0f, "");
        polyline.setAlpha(1.0f);
        clone.put("screen_line_x", line_x);
        clone.put("screen_line_y", line_y);
        // isHatch makes drawPolyline centre any text_text label in the tile instead of spacing
        // labels along the line.
        drawPolyline(g2, polyline, clone, ips, true);

        TexturePaint tp = new TexturePaint(bim, r);
        graphics.setPaint(tp);
        // getClip returns the clip in the current rotated user space, so filling it covers exactly
        // the polygon area set up by drawPolygon.
        Shape shape = graphics.getClip();
        graphics.fill(shape);
        graphics.rotate(Math.toRadians(hatch_angle * -1));
        g2.dispose();
        bim.flush();
        bim = null;
    }

    private void drawText(Graphics2D g2d, ClientText t, Hashtable layer, Hashtable ips) {
        // text_color is three integers; otherwise the object's colour is used, both through
        // setColor so selection and alpha apply.
        String text_color = (String) layer.get("text_color");
        if (text_color != null) {
            Vector rgb = StringUtil.toVector(text_color);
            int cr = Integer.parseInt((String) rgb.elementAt(0));
            int cg = Integer.parseInt((String) rgb.elementAt(1));
            int cb = Integer.parseInt((String) rgb.elementAt(2));
            setColor(g2d, t, new Color(cr, cg, cb));
        } else setColor(g2d, t, t.getColor());

        String txt = t.getTxt();
        String tText = (String) layer.get("text_text");
        if (tText != null) txt = tText;
        // returning only when text is null but not empty
        if (txt == null) return;

        // Pixel height is the object's or layer's text_height times text_scale (or scale_factor)
        // times text_factor; positive heights are model units converted with fh, others are
        // pixels. Example: height 3, scale 1, text_factor 1, fh 2 gives 6 pixels.
        double tscale = scale_factor;
        Double ts = (Double) layer.get("text_scale");
        if (ts != null) tscale = ts;
        tscale = tscale * text_factor;

        double theight = t.getHeight();
        Double th = (Double) layer.get("text_height");
        if (th != null) theight = th;
        theight = theight * tscale;

        int hi;
        if (theight > 0.0f) {
            hi = (int) Math.round(fh * theight);
        } else hi = (int) Math.round(Math.abs(theight));
        // Text of two pixels or less, or taller than twice the image height, is counted in ignored
        // and skipped.
        if (hi <= 2) {
            ignored++;
            return;
        }
        if (hi > 2 * height) {
            ignored++;
            return;
        }

        // full font name, optionally followed by "Masked" and a mask colour
        // given as three 3-digit RGB values
        String fnamefull = t.getFont();
        String tfont = (String) layer.get("text_font");
        if (tfont != null) fnamefull = tfont;

        // name of the actual font (the part before Masked if any)
        String fname = null;

        // Remaining part of the font name after Masked (or null)
        String fmaskrgb = null;

        // mask colour taken from the layer's text_maskcolor
        String textmaskrgb = null;

        String fmasksearch = "Masked";
        // Everything before "Masked" is the font name, everything after it is read as nine digits,
        // three per colour component; text_maskcolor also turns the mask on and wins over these
        // digits. Example: "ArialMasked000000255" gives font Arial and mask colour (0,0,255).
        int p = fnamefull.indexOf(fmasksearch);

        boolean fmask = false;

        String tmaskcolor = (String) layer.get("text_maskcolor");
        if (tmaskcolor != null) {
            textmaskrgb = tmaskcolor;
            fmask = true;
        }

        if (p < 0) {
            // no mask specifier in the font name
            fname = fnamefull;
        } else {
            // font name before the mask specifier, mask colour after it
            fname = fnamefull.substring(0, p);
            fmask = true;
            p = p + fmasksearch.length();
            if (p < fnamefull.length())
                fmaskrgb = fnamefull.substring(p);
        }

        // The pixel height is used directly as the font size.
        Font f = new Font(fname, Font.PLAIN, hi);

        g2d.setFont(f);
        FontMetrics fm = g2d.getFontMetrics();

        // For multi-line text the width of the text is the width of the widest line;
        // lineCount contains the number of lines of the text

        int wi = -1 , lineCount = 0;
        // The regex matches a literal backslash followed by n, not a newline character, so
        // multi-line text must contain those two characters.
        for (String line : txt.split("\\\\n")) {
            int tmpWi = fm.stringWidth(line);
            if (tmpWi > wi) {
                wi = tmpWi;
            }
            lineCount++;
        }

        int thali = t.getHAli();
        Integer tha = (Integer) layer.get("text_hali");
        if (tha != null) thali = tha.intValue();

        // horizontal alignment: 1 = center, 2 = right
        int xi = 0;
        switch (thali) {
            case ClientText.HALI_CENTER:
                xi -= wi / 2;
                break;
            case ClientText.HALI_RIGHT:
                xi -= wi;
                break;
        }

        // vertical alignment relative to the reference point
        int tvali = t.getVAli();
        Integer tva = (Integer) layer.get("text_vali");
        if (tva != null) tvali = tva.intValue();

        int yi = 0;

        // The offset puts the first baseline relative to the anchor. For VALI_HALF with 2 lines,
        // height 20, ascent 15, descent 5 and leading 0: -20 / 2 = -10, plus (15 - 5) / 2 = 5,
        // gives -5, so the baselines sit at -5 and 15 around the anchor.
        switch (tvali) {
            case ClientText.VALI_TOP:
                yi = yi + fm.getLeading() + fm.getAscent();
                break;
            case ClientText.VALI_CAPS:
                yi += fm.getAscent();
                break;
            case ClientText.VALI_HALF:
                double tmpYi = (lineCount-1)*fm.getHeight()*-1/2;
                tmpYi += (fm.getAscent()-fm.getDescent())/2;
                tmpYi += fm.getLeading()/2;
                yi=(int)Math.round(tmpYi);
                break;
            case ClientText.VALI_BASE:
                // The last line's baseline lands on the anchor. Example: 3 lines of height 20 give
                // -40.
                yi = (lineCount-1)*fm.getHeight()*-1;
                break;
            case ClientText.VALI_BOTTOM:
                yi = (lineCount-1)*fm.getHeight()*-1;
                yi -= fm.getDescent();
                break;
        }

        // Fix the symbol font
        if (fname.indexOf("Symbol") >= 0) {
            // Divides by the unscaled height, not the pixel height. Example: yi 10 with theight 2
            // becomes 5.
            yi = (int) (yi / theight);
        }

        AffineTransform old = g2d.getTransform();
        AffineTransform nt = new AffineTransform();

        // screen_pixel_x and screen_pixel_y, placed in the layer by line labelling, override the
        // object's own position.
        int x = getScreenX(t.getX());
        int y = getScreenY(t.getY());

        Integer pixelx = (Integer) layer.get("screen_pixel_x");
        Integer pixely = (Integer) layer.get("screen_pixel_y");
        if (pixelx != null && pixely != null) {
            x = pixelx.intValue();
            y = pixely.intValue();
        }

        // Rotation
        if (ips.get("angle") != null) {
            // setTransform below replaces the whole transform, dropping the rotation getImage
            // applied about the image centre, so the anchor is rotated here by the same angle to
            // land where rotated geometry does; subtracting the angle from the text rotation keeps
            // the glyph direction consistent.
            double angle = Double.parseDouble((String) ips.get("angle"));
            if (angle != 0.0) {
                angle = angle * Math.PI / 180.0;
                double centroidX = width / 2;
                double centroidY = height / 2;
                double dx = centroidX + Math.cos(-1 * angle) * (x - centroidX) + Math.sin(-1 * angle) * (y - centroidY);
                double dy = centroidY - Math.sin(-1 * angle) * (x - centroidX) + Math.cos(-1 * angle) * (y - centroidY);
                x = (int) dx;
                y = (int) dy;
            }
        }
        nt.setToTranslation(x, y);

        double rotation = t.getRot();
        if (ips.get("angle") != null) {
            double angle = Double.parseDouble((String) ips.get("angle"));
            rotation = rotation - angle;
        }

        // Rotations are given in degrees counter-clockwise; on the downward screen axis that means
        // rotating by 360 minus the angle. Example: 90 becomes 270 degrees, so the text reads
        // upward.
        double alpha = (360.0 - rotation) / 180.0 * Math.PI;

        // With different x and y scales the direction is recomputed in pixel space. Example: 45
        // degrees with fw 1 and fh 2 gives atan2(-1.414, 0.707), about -63 degrees, matching the
        // slope of lines drawn with the same scales.
        if ( fh != fw){
            alpha = Math.atan2(Math.sin(alpha) * fh, Math.cos(alpha) * fw);
        }
        nt.rotate(alpha);

        // Horizontal stretch only, then a shear of minus tan(slant) tilts the glyphs; text_slant
        // overrides the object's slant.
        nt.scale(t.getXScale(), 1d);
        Double tslant = (Double) layer.get("text_slant");
        double slant = t.getSlant();
        if (tslant != null) slant = tslant.doubleValue();

        nt.shear(-1.0 * Math.tan(slant / 180.0 * Math.PI), 0.0d);

        g2d.setTransform(nt);

        // The text colour is kept because the background and mask below change the colour before
        // the glyphs are drawn.
        Color oldColor = g2d.getColor();
        String text_background_color = (String) layer.get("text_background_color");
        // Each closed glyph contour is filled on its own, so letter counters such as the inside of
        // "o" become solid background as well. Exact white is turned into (254,255,255); an
        // out-of-range component makes the Color constructor throw and gives the same fallback.
        if (text_background_color != null) {
            Vector rgb = StringUtil.toVector(text_background_color);
            int r = Integer.parseInt((String) rgb.elementAt(0));
            int g = Integer.parseInt((String) rgb.elementAt(1));
            int b = Integer.parseInt((String) rgb.elementAt(2));
            try {
                if (r == 255 && g == 255 && b == 255) r = 254;
                g2d.setColor(new Color(r, g, b));
            } catch (Exception e) {
                g2d.setColor(new Color(254, 255, 255));
            }

            FontRenderContext frc = g2d.getFontRenderContext();
            GlyphVector gv = f.createGlyphVector(frc, txt);
            Shape o = gv.getOutline();

            AffineTransform tt = AffineTransform.getTranslateInstance(xi, yi);
            Shape to = tt.createTransformedShape(o);

            GeneralPath newshape = new GeneralPath();
            float coords[] = new float[6];
            java.awt.geom.PathIterator it = to.getPathIterator(null);
            while (!it.isDone()) {
                int type = it.currentSegment(coords);
                switch (type) {
                    case java.awt.geom.PathIterator.SEG_MOVETO:
                        newshape.moveTo(coords[0], coords[1]);
                        break;
                    case java.awt.geom.PathIterator.SEG_LINETO:
                        newshape.lineTo(coords[0], coords[1]);
                        break;
                    case java.awt.geom.PathIterator.SEG_QUADTO:
                        newshape.quadTo(coords[0], coords[1], coords[2], coords[3]);
                        break;
                    case java.awt.geom.PathIterator.SEG_CUBICTO:
                        newshape.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                        break;
                    case java.awt.geom.PathIterator.SEG_CLOSE:
                        newshape.closePath();
                        g2d.fill(newshape);
                        newshape = new GeneralPath();
                        break;
                }
                it.next();
            }
        }
        // The halo is each line's outline stroked with 0.3 times the pixel height, at least 5
        // pixels, unless text_maskwidth gives model units converted with fh. Example: 20-pixel
        // text gets 6, 10-pixel text gets 5. The colour defaults to white, also moved to
        // (254,255,255).
        if (fmask) {
            int drawX = xi;
            int drawY = yi;
            Stroke oldStroke = g2d.getStroke();
            for (String line: txt.split("\\\\n")){
                FontRenderContext frc = g2d.getFontRenderContext();
                GlyphVector gv = f.createGlyphVector(frc, line);
                Shape o = gv.getOutline();

                AffineTransform tt = AffineTransform.getTranslateInstance(drawX, drawY);
                Shape to = tt.createTransformedShape(o);
                int halowidth = (int) Math.round(0.3 * hi);

                if (halowidth < 5) halowidth = 5;
                Double tmaskwidth = (Double) layer.get("text_maskwidth");
                if (tmaskwidth != null) {
                    halowidth = (int) (fh * tmaskwidth.doubleValue());
                }

                int cap = BasicStroke.CAP_BUTT;
                int join = BasicStroke.JOIN_BEVEL;

                String tmaskcapstyle = (String) layer.get("text_maskcapstyle");
                if (tmaskcapstyle != null) {
                    if (tmaskcapstyle.equals("round")) {
                        cap = BasicStroke.CAP_ROUND;
                    } else if (tmaskcapstyle.equals("square")) {
                        cap = BasicStroke.CAP_SQUARE;
                    } else {
                        cap = BasicStroke.CAP_BUTT;
                    }
                }

                String tmaskjoinstyle = (String) layer.get("text_maskjoinstyle");
                if (tmaskjoinstyle != null) {
                    if (tmaskjoinstyle.equals("miter")) {
                        join = BasicStroke.JOIN_MITER;
                    } else if (tmaskjoinstyle.equals("round")) {
                        join = BasicStroke.JOIN_ROUND;
                    } else {
                        join = BasicStroke.JOIN_BEVEL;
                    }
                }

                g2d.setStroke(new BasicStroke(halowidth, cap, join));

                int b = 255, g = 255, r = 255;
                if (fmaskrgb != null) {
                    try {
                        // Digits after "Masked" are read as three fixed 3-digit fields; a short or
                        // non-numeric tail falls back to white.
                        r = Integer.parseInt(fmaskrgb.substring(0, 3));
                        g = Integer.parseInt(fmaskrgb.substring(3, 6));
                        b = Integer.parseInt(fmaskrgb.substring(6, 9));
                    } catch (Exception e) {
                        b = 255;
                        g = 255;
                        r = 255;
                    }
                }

                if (textmaskrgb != null) {
                    Vector rgb = StringUtil.toVector(textmaskrgb);
                    r = Integer.parseInt((String) rgb.elementAt(0));
                    g = Integer.parseInt((String) rgb.elementAt(1));
                    b = Integer.parseInt((String) rgb.elementAt(2));
                }
                try {
                    if (r == 255 && g == 255 && b == 255) r = 254;
                    g2d.setColor(new Color(r, g, b));
                } catch (Exception e) {
                    g2d.setColor(new Color(254, 255, 255));
                }
                g2d.draw(to);
                // Each line moves down by the font height, the same step drawString uses below, so
                // halo and glyphs line up.
                drawY += g2d.getFontMetrics().getHeight();
            }
            g2d.setStroke(oldStroke);
        }


        // With text_maskonly ON only the halo is drawn; otherwise setColor reapplies the text
        // colour together with the selection and alpha composite.
        String textMaskOnly = (String) layer.get("text_maskonly");
        if (textMaskOnly == null || !textMaskOnly.equalsIgnoreCase("ON")) {
            setColor(g2d, t, oldColor);
            int drawX = xi;
            int drawY = yi;
            for (String line: txt.split("\\\\n")){
                g2d.drawString(line, drawX, drawY);

                // add font's height to Y to produce multi-line text
                drawY += g2d.getFontMetrics().getHeight();
            }
        }

        // draw debug info
        String td = (String) layer.get("text_debug");
        // Debug marks: red verticals at the left and right edges of the text box in text space,
        // then, after the transform is restored, a blue corner at the anchor in screen space.
        if (td != null && td.equals("on")) {
            Stroke oldStroke = g2d.getStroke();
            g2d.setColor(Color.red);
            g2d.setStroke(new BasicStroke(getLineWidth(layer, 0.1f)));

            // line height of the current font
            int debugHeight = g2d.getFontMetrics().getHeight();
            g2d.drawLine(xi, yi-debugHeight, xi, yi+debugHeight*(lineCount-1));
            g2d.drawLine(xi+wi, yi-debugHeight, xi+wi, yi+debugHeight*(lineCount-1));
            g2d.setStroke(oldStroke);
        }
        // Restoring the saved transform brings back getImage's map rotation for the objects that
        // follow.
        g2d.setTransform(old);

        if (td != null && td.equals("on")) {
            Stroke oldStroke = g2d.getStroke();
            g2d.setColor(Color.blue);
            g2d.setStroke(new BasicStroke(getLineWidth(layer, 0.1f)));
            int distance = Math.round(getLineWidth(layer, 1.0f));
            g2d.drawLine(x - distance, y, x, y);
            g2d.drawLine(x, y, x, y + distance);
            g2d.setStroke(oldStroke);

        }

    }

    /**
     * Finds the bounding box of the raster's boundaries, replaced by the visible extent when it is
     * larger, then draws every grid tile file found within it, trying gif, jpg and png in that
     * order. Without boundaries the box stays 0 to 1, which for a grid larger than one unit is the
     * single tile at 0,0.
     */
    private void drawLocalRaster(ClientRaster r) {
        String layer = r.getLayer();
        String name = r.getFName();
        int gsize = r.getGridSize();
        graphics.setComposite(java.awt.AlphaComposite.getInstance(
                java.awt.AlphaComposite.SRC_OVER, r.getAlpha()));
        Log.debug("drawLocalRaster " + layer + " " + name + " " + gsize + " " + r.getAlpha());

        boolean first = true;
        double x1 = 0.0, y1 = 0.0, x2 = 1.0, y2 = 1.0;
        Enumeration e = r.getBoundaries();
        while (e.hasMoreElements()) {
            double[] x = (double[]) e.nextElement();
            double[] y = (double[]) e.nextElement();
            for (int i = 0; i < x.length; i++) {
                if (first) {
                    x1 = x[i];
                    y1 = y[i];
                    x2 = x[i];
                    y2 = y[i];
                    first = false;
                } else {
                    if (x[i] < x1) x1 = x[i];
                    if (x[i] > x2) x2 = x[i];
                    if (y[i] < y1) y1 = y[i];
                    if (y[i] > y2) y2 = y[i];
                }
            }
        }

        if ((x2 - x1) * (y2 - y1) > (modelRight - modelLeft) * (modelTop - modelBottom)) {
            x1 = modelLeft;
            y1 = modelBottom;
            x2 = modelRight;
            y2 = modelTop;
        }

        // Snaps the box to grid multiples by truncation toward zero. Example: gsize 1000, x from
        // 2500 to 4200 gives tiles 2000, 3000 and 4000; a negative value such as -2500 snaps up to
        // -2000.
        int xmin = (int) (x1 / gsize) * gsize;
        int ymin = (int) (y1 / gsize) * gsize;
        int xmax = (int) (x2 / gsize) * gsize;
        int ymax = (int) (y2 / gsize) * gsize;

        String image_base = ConfigDB.getLayersDir() + File.separator + layer + File.separator + "Raster" + File.separator;
        for (int x = xmin; x <= xmax; x += gsize) {
            for (int y = ymin; y <= ymax; y += gsize) {
                String fname = image_base + name + "_" + x + "_" + y + ".gif";
                if (!FileUtil.fileExists(fname))
                    if (!FileUtil.fileExists(fname = image_base + name + "_" + x + "_" + y + ".jpg"))
                        if (!FileUtil.fileExists(fname = image_base + name + "_" + x + "_" + y + ".png")) {
                            Log.debug("raster " + image_base + name + "_" + x + "_" + y + ".* not found");
                            continue;
                        }
                Log.debug("   load " + fname);
                // A failed load is retried once before the tile is skipped.
                BufferedImage raster = RasterUtil.blockingLoad(fname);
                if (raster == null) {
                    raster = RasterUtil.blockingLoad(fname);
                }
                if (raster == null) {
                    Log.debug("unable to load raster " + fname);
                    continue;
                }
                // Tiles are placed by their top-left model corner (x, y + gsize) and made one
                // pixel larger so neighbouring tiles overlap after truncation.
                graphics.drawImage(raster, getScreenX(x), getScreenY(y + gsize),
                        (int) (fw * gsize) + 1, (int) (fh * gsize) + 1, null);
                raster.flush();
            }
        }
    }

    /**
     * Fetches one image covering the whole view from the host service and stretches it over the
     * canvas with the raster's alpha. The key is recorded before the fetch, so a failed fetch is
     * not retried for another object with the same key in this image.
     */
    private void drawAdapterRaster(ClientRaster r) {
        String key = r.getLayer() + ","
                + r.getGridSize() + ","
                + r.getParams();
        if (rasterAdapterParams.get(key) != null) return;
        rasterAdapterParams.put(key, "ON");
        Log.debug("drawAdapterRaster " + ConfigDB.getHostURL() + " "
                + r.getModel());

        ClientSession cs = new ClientSession(ConfigDB.getHostURL(), r.getModel());
        String fname = null;
        try {
            fname = cs.getRaster(r.getFName(), r.getLayer(),
                    r.getGridSize(), width, height,
                    modelLeft, modelBottom, modelRight, modelTop, r.getParams());
        } catch (Exception e) {
            Log.error("drawAdapterRaster " + ConfigDB.getHostURL() + " "
                    + r.getModel());
            Log.error(e.toString());
            return;
        }
        if (fname == null) return;
        BufferedImage raster = RasterUtil.blockingLoad(fname);
        if (raster == null) return;
        graphics.setComposite(java.awt.AlphaComposite.getInstance(
                java.awt.AlphaComposite.SRC_OVER, r.getAlpha()));
        graphics.drawImage(raster, 0, 0, width, height, null);
        raster.flush();
    }

    /**
     * Rasters with model "Raster" come from local tile files; every other model goes through the
     * remote adapter.
     */
    private void drawRaster(ClientRaster r) {
        if (r.getModel().equals("Raster")) drawLocalRaster(r);
        else drawAdapterRaster(r);
    }

    /**
     * Draws the icon file at its natural size centred on the point, fully opaque regardless of the
     * object's alpha, and returns whether the icon carries a URL. Example: a 15-pixel wide icon
     * starts 7 pixels left of the point.
     */
    private boolean drawIcon(ClientIcon i) {
        String fname = i.getIconFile();
        if (fname == null) return false;
        graphics.setComposite(java.awt.AlphaComposite.getInstance(
                java.awt.AlphaComposite.SRC_OVER, 1));

        BufferedImage raster = RasterUtil.blockingLoad(fname);
        if (raster == null) {
            Log.error("icon for " + fname + " is null");
            return false;
        }
        graphics.drawImage(raster,
                getScreenX(i.getX()) - Math.round(raster.getWidth() / 2),
                getScreenY(i.getY()) - Math.round(raster.getHeight() / 2),
                raster.getWidth(), raster.getHeight(), null);
        raster.flush();
        return !i.getURL().equals("");
    }

    /**
     * Static and independent of any instance state.
     */
    public static void initialize() {
        /* call dummy functions to load font properties */
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
    }

    /**
     * Draws the request's "pol" line in blue with a filled circle at its first point, then the
     * optional "clippol" line; clippol is looked at only when pol exists. The circle radius is a
     * fortieth of the first segment's length, e.g. 400 units give 10, and drawCircle raises it to
     * at least 5 pixels. pol needs at least two points.
     */
    private void drawSelectionPolyline(Hashtable ips) {
        String pols = (String) ips.get("pol");
        if (pols == null) return;
        ClientPolyline p = new ClientPolyline(0, -1f, pols);
        p.setColor(Color.blue.getRGB());
        p.setAlpha(1.0f);
        drawPolyline(graphics, p, emptyHashtable, ips, false);
        double x[] = p.getX();
        double y[] = p.getY();
        double r = Math.sqrt((x[1] - x[0]) * (x[1] - x[0]) + (y[1] - y[0]) * (y[1] - y[0])) / 40;
        ClientCircle c = new ClientCircle(0, -1f, x[0], y[0], r, true);
        c.setColor(Color.blue.getRGB());
        c.setAlpha(1.0f);
        drawCircle(c);
        pols = (String) ips.get("clippol");
        if (pols == null) return;
        p = new ClientPolyline(0, -1f, pols);
        p.setColor(Color.blue.getRGB());
        p.setAlpha(1.0f);
        drawPolyline(graphics, p, emptyHashtable, ips, false);
    }

    /**
     * Draws the configured overlays on the unrotated canvas: coordinates bottom-left, extents
     * top-right, a diagonal watermark, a second watermark bottom-right and the scale top-left,
     * each small text on a white box.
     */
    public void drawAnnotations(Hashtable ips) {
        int hi = 12;
        graphics.setFont(new Font("Arial", Font.PLAIN, hi));
        graphics.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, 1.0f));
        graphics.setRenderingHints(h_default);

        String u = ConfigDB.getDrawUnits();
        if (ConfigDB.drawCoordinates()) {
            String txt = Math.round(modelLeft) + " / " + Math.round(modelBottom);
            if (!u.equals("")) txt = txt + " " + u;
            int wi = graphics.getFontMetrics().stringWidth(txt);
            graphics.setColor(Color.white);
            graphics.fillRect(0, height - hi - 2, wi + 2, hi + 2);
            graphics.setColor(Color.black);
            graphics.drawString(txt, 1, height - 1);
        }

        if (ConfigDB.drawExtents()) {
            String txt = Math.round(modelWidth) + " / " + Math.round(modelHeight) + " ";
            if (!u.equals("")) txt = txt + u + " ";
            int wi = graphics.getFontMetrics().stringWidth(txt);
            graphics.setColor(Color.white);
            graphics.fillRect(width - wi, 0, wi + 2, hi + 2);
            graphics.setColor(Color.black);
            graphics.setFont(new Font("Arial", Font.PLAIN, hi));
            graphics.drawString(txt, width - wi + 1, hi + 1);
        }
        String txt = ConfigDB.getWatermark();
        if (!txt.equals("")) {
            hi = 100;
            graphics.setFont(new Font("Arial", Font.PLAIN, hi));
            txt = ConfigDB.getWatermark();

            // rough font size estimate: measure at size 100 (plus a margin of 100)
            // and scale so that the rotated text fits the image diagonal
            int wi = graphics.getFontMetrics().stringWidth(txt) + 100;
            // Example: an 800 x 600 image has a 1000-pixel diagonal; text 400 pixels wide at size
            // 100 plus the 100 margin gives 500, so the size becomes 100 * 1000 / 500 = 200.
            double wi2 = Math.sqrt(width * width + height * height);
            double hi2 = hi * wi2 / wi;

            hi = (int) hi2;
            graphics.setFont(new Font("Arial", Font.PLAIN, hi));
            wi = graphics.getFontMetrics().stringWidth(txt);

            AffineTransform old = graphics.getTransform();
            AffineTransform nt = new AffineTransform();
            nt.setToTranslation(width / 2, height / 2);
            // Rotates by atan(-height / width) about the centre so the text runs from lower left
            // to upper right; the baseline sits a quarter of the size below the centre.
            nt.rotate(Math.atan(-1.0 * height / width));
            graphics.setTransform(nt);

            graphics.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, 0.5f));
            graphics.setColor(Color.red);
            graphics.drawString(txt, -1 * wi / 2, hi / 4);
            graphics.setTransform(old);
            // Font and opaque composite are reset so the following 12-pixel texts are not drawn
            // large and half transparent.
            hi = 12;
            graphics.setFont(new Font("Arial", Font.PLAIN, hi));
            graphics.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, 1.0f));
        }

        txt = ConfigDB.getWatermark2();
        if (!txt.equals("")) {
            hi = 12;
            int wi = graphics.getFontMetrics().stringWidth(txt);
            graphics.setColor(Color.white);
            graphics.fillRect(width - wi - 2, height - hi - 2, wi + 2, hi + 2);
            graphics.setColor(Color.black);
            graphics.drawString(txt, width - wi - 1, height - 1);
        }

        // The label is "1:" plus the request's scale parameter, so a missing parameter prints
        // "1:null".
        if (ConfigDB.drawScale()) {
            txt = "1:" + ips.get("scale");
            int wi = graphics.getFontMetrics().stringWidth(txt);
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, wi + 2, hi + 2);
            graphics.setColor(Color.black);
            graphics.drawString(txt, 1, hi + 1);
        }

    }

    /**
     * Uses whatever colour, stroke and composite are currently set on the graphics.
     */
    public void drawAnnotationLine(int x1, int y1, int x2, int y2) {
        int xi[] = new int[2];
        int yi[] = new int[2];
        xi[0] = x1;
        xi[1] = x2;
        yi[0] = y1;
        yi[1] = y2;
        graphics.drawPolyline(xi, yi, 2);
    }

    /**
     * Draws a scale bar a quarter of the visible model width long, labelled with that length
     * truncated to an integer. Example: modelWidth 2000 at fw 0.4 gives the label 500 and a
     * 200-pixel bar. "ul", "ur", "ll" and "lr" pick the corner; empty or unknown values give upper
     * left. A non-numeric height throws.
     */
    public void drawMeter(String location, String his) {
        graphics.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, 1.0f));
        graphics.setRenderingHints(h_default);

        String txt = (int) (modelWidth / 4.0) + " " + ConfigDB.getUserUnits();
        int wi = graphics.getFontMetrics().stringWidth(txt);
        int hi = 12;
        if (his != null) hi = Integer.parseInt(his);
        int w = (int) (modelWidth / 4.0 * fw);
        int org_x, org_y;
        if (location.equals("ul") || location.equals("")) {
            org_x = 4;
            org_y = hi + 1;
        } else if (location.equals("ur")) {
            org_x = width - 4 - w;
            org_y = hi + 1;
        } else if (location.equals("ll")) {
            org_x = 4;
            org_y = height - 4;
        } else if (location.equals("lr")) {
            org_x = width - 4 - w;
            org_y = height - 4;
        } else {
            org_x = 4;
            org_y = hi + 1;
        }

        graphics.setColor(Color.white);
        graphics.fillRect(org_x - 1, org_y - 3, w + 3, 5);
        graphics.setColor(Color.black);
        drawAnnotationLine(org_x, org_y, org_x, org_y - 2);
        drawAnnotationLine(org_x, org_y, org_x + w, org_y);
        drawAnnotationLine(org_x + w, org_y, org_x + w, org_y - 2);

        // The label is drawn twice at the same spot, white bold then black plain, so the white
        // edges of the bold glyphs frame the text.
        graphics.setColor(Color.white);
        graphics.setFont(new Font("Arial", Font.BOLD, hi));
        graphics.drawString(txt, org_x + ((w / 2) - (wi / 2)), org_y - 2);

        graphics.setColor(Color.black);
        graphics.setFont(new Font("Arial", Font.PLAIN, hi));
        graphics.drawString(txt, org_x + ((w / 2) - (wi / 2)), org_y - 2);
    }

    /**
     * The encoded bytes are already produced when getImage calls this; afterwards the instance
     * must not be drawn on.
     */
    public void close() {
        graphics.dispose();
        image.flush();
    }

    /**
     * Rounds to one decimal for the memory log. Example: 2.34 gives 2.3 and 2.36 gives 2.4.
     */
    private static double rd(double r) {
        return ((int) (r * 10.0 + 0.5)) / 10.0;
    }

    /**
     * The first three elements are integer components and an optional fourth is a 0 to 1 alpha
     * scaled to 0 to 255, e.g. "0,128,255,0.5" gives alpha 127. Any missing element, non-number or
     * out-of-range value returns the default instead.
     */
    private static Color parseColor(String value, Color default_color) {
        try {
            Vector cv = StringUtil.toVector(value);
            int red = Integer.parseInt((String) cv.elementAt(0));
            int green = Integer.parseInt((String) cv.elementAt(1));
            int blue = Integer.parseInt((String) cv.elementAt(2));
            int alpha = 255;
            if (cv.size() >= 4) {
                float a = Float.parseFloat((String) cv.elementAt(3));
                alpha = (int) (255f * a);
            }
            return new Color(red, green, blue, alpha);
        } catch (Exception e) {
            return default_color;
        }
    }

    /**
     * Reads only the fourth element; strings without one return the default.
     */
    private static float parseAlpha(String value, float default_alpha) {
        try {
            Vector cv = StringUtil.toVector(value);
            return Float.parseFloat((String) cv.elementAt(3));
        } catch (Exception e) {
            return default_alpha;
        }
    }

    static int[] xp = new int[10];
    static int[] yp = new int[10];

    // The main function: query data, draw image and return it.
    public static Vector getImage(IServerSelection sel,
                                  int width, int height,
                                  Hashtable ips,
                                  Hashtable view, Vector layers) {
        // Declared outside the try so the catch block can close a partly used view.
        GraphicView v = null;
        try {

            long start_time = 0;
            long query_time = 0;
            long draw_time = 0;
            long save_time = 0;
            long start_memory = 0;
            int object_count = 0;

            // Timing and memory figures are gathered only when request logging is on; the memory
            // figure is the drop in free memory between here and the final log line.
            if (ConfigDB.logImageRequests()) {
                start_time = System.currentTimeMillis();
                start_memory = Runtime.getRuntime().freeMemory();
                String vn = "unknown";
                if (view != null) vn = (String) view.get("name");
                Log.message("generating image , dim=" + width + "x" + height +
                        ", area=" + sel.getArea() +
                        ", view=" + vn + ", params=" + sel.getParams() +
                        ", ips=" + ips + " ...");
            }

            // The request's image_format wins over the view's; only exactly "png" gets an alpha
            // canvas, so gif and png8 transparency comes from transparent_color during encoding.
            String format = (String) ips.get("image_format");
            if (format == null && view != null)
                format = (String) view.get("image_format");
            boolean alpha = false;
            if (format != null && format.equals("png")) alpha = true;

            v = new GraphicView(sel, width, height, ips, view, alpha);

            /* make rotation around center */
            double angle = 0;
            // Rotating the shared graphics about the image centre rotates every object drawn in
            // the loop; the constructor has already rotated the bounds, and the rotation is undone
            // after the loop.
            if (ips.get("angle") != null) {
                angle = Double.parseDouble((String) ips.get("angle"));
                if (angle != 0.0) {
                    v.graphics.rotate(Math.toRadians(angle), v.width / 2, v.height / 2);
                }
            }

            query_time = System.currentTimeMillis();
            Query q = new Query(sel);
            query_time = System.currentTimeMillis() - query_time;

            // map the layer names, without any ':' suffix, to their layers
            Hashtable layer_map = new Hashtable();
            // Layers are found by name without any ":" suffix, e.g. "roads:2" is stored as
            // "roads"; later layers with the same base name replace earlier ones.
            for (int i = 0; i < layers.size(); i++) {
                Hashtable layer = (Hashtable) layers.elementAt(i);
                String layer_name = (String) layer.get("name");
                if (layer_name != null) {
                    int coloni = layer_name.indexOf(":");
                    if (coloni > 0) {
                        layer_name = layer_name.substring(0, coloni);
                    }
                    layer_map.put(layer_name, layer);
                }
            }

            // minimum area is read once from the configuration
            if (configMinArea == -1) configMinArea = ConfigDB.getMinArea();
            // The counter is reset so the logged figure covers only this request.
            v.ignored = 0;

            boolean has_info = false;
            // When the selection's area is below the configured minimum no object is read, and the
            // image holds only background, selection lines and annotations.
            while (!(sel.getArea() < configMinArea)) {
                long t1 = System.currentTimeMillis();
                ClientGraphics g = q.readNextObject();
                long t2 = System.currentTimeMillis();
                query_time += t2 - t1;
                if (g == null) break;

                // Every object's layer must appear in layers; a missing one leaves layer null, the
                // next access throws, and the catch returns null for the whole image.
                Hashtable layer = (Hashtable) layer_map.get(g.getLayer());

                // Style variants apply only to texts, polylines and polygons; rasters and icons
                // use the layer as is.
                if (g instanceof ClientText) {
                    layer = getStyle(layer, ((ClientText) g).getSAttr());
                } else if (g instanceof ClientPolyline) {
                    layer = getStyle(layer, ((ClientPolyline) g).getSAttr());
                } else if (g instanceof ClientPolygon) {
                    layer = getStyle(layer, ((ClientPolygon) g).getSAttr());
                }

                // Set the rendering quality once per object
                v.setQuality(v.graphics, (String) layer.get("quality"));

                // "grayscale" replaces the colour with its weighted luminance, e.g. pure red gives
                // 76.5 / 255; values of 255 and up are clamped to 1 for the float Color
                // constructor. Any other value sets a fixed colour, and for polygons the alpha is
                // negated to mark the override, which suppresses their outlines in drawPolygon.
                String color = (String) layer.get("color");
                if (color != null) {
                    if (color.equals("grayscale")) {
                        Color gc = g.getColor();
                        float y = (float) ((0.3 * gc.getRed() + 0.59 * gc.getGreen() + 0.11 * gc.getBlue()));
                        if (y >= 255) y = 1f;
                        else y = y / 255;
                        g.setColor((new Color(y, y, y)).getRGB());
                    } else {
                        g.setColor(parseColor(color, Color.black).getRGB());
                        if (g.getAlpha() > 0.0 && g instanceof ClientPolygon)
                            g.setAlpha(-1.0f * g.getAlpha());
                    }
                }

                // alpha multiplies the object's alpha (0.5 on 0.8 gives 0.4); abs_alpha replaces
                // it and is read only when alpha is missing.
                Double a = (Double) layer.get("alpha");
                if (a != null) {
                    g.setAlpha((float) a.doubleValue() * g.getAlpha());
                } else {
                    Double aa = (Double) layer.get("abs_alpha");
                    if (aa != null) g.setAlpha((float) aa.doubleValue());
                }


                // Invisible unselected objects are not drawn but still count toward the info flag
                // when they carry a URL; selected ones are drawn even at zero alpha so the
                // highlight shows.
                if (g.getAlpha() == 0.0 && !v.isSelected(g)) {
                    if (!g.getURL().equals("")) has_info = true;
                    continue;
                }

                // Are read here to cover all layer and function calls
                v.scale_factor = 1d;
                // The request's scale_factor wins over the view's and the layer's wins over both;
                // all must be Double values. Recomputed per object because layers differ.
                if (ips.get("scale_factor") != null)
                    v.scale_factor = (Double) ips.get("scale_factor");
                else if (view != null && view.get("scale_factor") != null)
                    v.scale_factor = (Double) view.get("scale_factor");

                // the layer's scale_factor overrides ips and view
                if (layer.get("scale_factor") != null)
                    v.scale_factor = (Double) layer.get("scale_factor");

                // text_factor comes only from the view and resets to 1 for every object.
                v.text_factor = 1d;
                if (view != null && view.get("text_factor") != null)
                    v.text_factor = (Double) view.get("text_factor");

                t1 = System.currentTimeMillis();
                if (g instanceof ClientPolyline) {
                    v.drawPolyline(v.graphics, (ClientPolyline) g, layer, ips, false);
                } else if (g instanceof ClientPolygon) {
                    ClientPolygon p = (ClientPolygon) g;
                    // Polygons of class PROXY are rendered as a whole image from their URL rather
                    // than as geometry.
                    if (p.getOClass().equals("PROXY")) {
                        if (v.drawProxyPolygon(sel, width, height, ips, view, layers, p))
                            has_info = true;
                    } else {
                        if (v.drawPolygon(p, layer, ips)) has_info = true;
                    }
                } else if (g instanceof ClientText) {
                    v.drawText(v.graphics, (ClientText) g, layer, ips);
                } else if (g instanceof ClientRaster) {
                    v.drawRaster((ClientRaster) g);
                } else if (g instanceof ClientIcon) {
                    if (v.drawIcon((ClientIcon) g)) has_info = true;
                }
                t2 = System.currentTimeMillis();
                draw_time += t2 - t1;

                // Counts every object that reached a painter, including polygons and texts the
                // painter then ignored.
                object_count++;
            }

            // reset the rotation
            if (ips.get("angle") != null) {
                // Rotating back by the negative angle about the same centre makes the overlays
                // below upright.
                angle = Double.parseDouble((String) ips.get("angle"));
                if (angle != 0.0) {
                    v.graphics.rotate(Math.toRadians(angle * -1), v.width / 2, v.height / 2);
                }
            }

            // Here the selected object geometry gets drawn
            v.drawSelectionPolyline(ips);
            // Any value for no_annotations, even an empty one, suppresses the overlays.
            if (ips.get("no_annotations") == null) v.drawAnnotations(ips);
            if (ips.get("meter") != null)
                v.drawMeter((String) ips.get("meter"), (String) ips.get("meter_height"));

            byte[] image = null;
            save_time = System.currentTimeMillis();

            // The dpi setting, 100 by default, is used only by the tiff encoders.
            int dpi = 100;
            Integer dpio = (Integer) ips.get("dpi");
            if (dpio != null) dpi = dpio;

            // no image format given => default to png
            if (format == null) {
                // The reported format is normalised: png8 reports "png", tiff and geotiff report
                // "tif", and a missing or unknown format is encoded as png.
                image = RasterUtil.savePNG(v.image, v.transparent_color, false);
                format = "png";
            } else if (format.equals("gif")) {
                image = RasterUtil.saveGIF(v.image, v.transparent_color);
                format = "gif";
            } else if (format.equals("jpg")) {
                Double quality = (Double) ips.get("jpg_quality");
                if (quality == null)
                    image = RasterUtil.saveJPEG(v.image, 0.75f);
                else image = RasterUtil.saveJPEG(v.image, quality.floatValue());
                format = "jpg";
            } else if (format.equals("png")) {
                image = RasterUtil.savePNG(v.image, v.transparent_color, false);
                format = "png";
            } else if (format.equals("png8")) {
                image = RasterUtil.savePNG(v.image, v.transparent_color, true);
                format = "png";
            } else if (format.equals("tiff")) {
                image = RasterUtil.saveTIFF(v.image, dpi);
                format = "tif";
            } else if (format.equals("geotiff")) {
                // Georeferencing uses the selection's own bounds, not the model extent the image
                // was drawn with.
                image = RasterUtil.saveGeoTIFF(v.image, sel.getMinX(), sel.getMinY(),
                        sel.getMaxX(), sel.getMaxY(), dpi);
                format = "tif";
            } else {
                image = RasterUtil.savePNG(v.image, v.transparent_color, false);
                format = "png";
            }

            // last chance - image null,  emergency saving as png
            if (image == null) {
                // A null result from any encoder is retried once as png.
                image = RasterUtil.savePNG(v.image, v.transparent_color, false);
                format = "png";
            }

            save_time = System.currentTimeMillis() - save_time;

            // The same layout that drawProxyPolygon reads back from another server: bytes, format,
            // info flag.
            Vector results = new Vector(3);
            /* the first element is the image data */
            results.addElement(image);
            /* the second element is the image format */
            results.addElement(format);
            /* the third element says if any drawn object carries a URL */
            results.addElement(new Boolean(has_info));

            // Even with null bytes the Vector is returned; only the log records the failure.
            if (image == null)
                Log.error("unable to generate " + format + " image.");
            else if (ConfigDB.logImageRequests()) {
                String vn = "";
                if (view != null) vn = (String) view.get("name");
                Log.message("image generated: format=" + results.elementAt(1) +
                        ", size=" + image.length +
                        ", dim=" + width + "x" + height +
                        ", area=" + sel.getArea() +
                        ", total_time=" + (System.currentTimeMillis() - start_time) + "ms" +
                        ", query_time=" + query_time + "ms" +
                        ", draw_time=" + draw_time + "ms" +
                        ", save_time=" + save_time + "ms" +
                        ", selected=" + object_count +
                        ", ignored=" + v.ignored +
                        ", files=" + q.getIndexes().size() +
                        ", memory=" + rd((start_memory - Runtime.getRuntime().freeMemory()) / 1024.0 / 1024.0) + "mb" +
                        ", view=" + vn +
                        ", params=" + sel.getParams() +
                        ", ips=" + ips + ".");
            }
            // The view is closed on the normal path here and in the catch below, where null is
            // returned, so callers must handle a null result.
            q = null;
            v.close();
            v = null;
            image = null;
            return results;
        } catch (Exception e) {
            Log.error("unable to generate image width/height=" + width + "/" + height, e);
            if (v != null) v.close();
            return null;
        }
    }
}
