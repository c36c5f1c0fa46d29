/*
 * Prices an order by writing its inputs into a fresh temp folder and running the chosen script
 * through ICS. calculatePrice makes the folder, and generatePriceInfo writes per-class polygon
 * areas, point counts and contributing data files into it. An options file is then written, ICS
 * runs, and price.dat and price.opt are read back before the folder is deleted. The instance
 * fields are shared scratch state: temp_dir must be set before any helper builds a path, getArea
 * and getSegmentArea share the coordinate and total fields, and generatePriceInfo sets
 * grand_total, which is read afterwards.
 */
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;

import java.io.File;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PriceFunction {
  String temp_dir;
  double coords[] = new double[6];
  double first_x;
  double first_y;
  double last_x;
  double last_y;
  double x;
  double y;
  /**
   * delta collects the signed area of the current subpath, total collects the closed subpaths of
   * one getArea call, and grand_total sums the clipped polygon areas of one order.
   */
  double delta;
  double total;
  double grand_total;

  /**
   * Joins the topic names of all models with commas in enumeration order; returns "" when there
   * are none.
   */
  private String buildTopicString(Vector models) {
    String topic;
    String result = "";
    IServerModel m;
    
    Enumeration mods=models.elements();
    while (mods.hasMoreElements()) {
      m=(IServerModel)mods.nextElement();
      Enumeration topics;
      
      topics=m.getTopicNames();
      while (topics.hasMoreElements()) {
        topic=(String)topics.nextElement();
        if (result.compareTo("")==0) result=topic;
        else result=result+","+topic;
      }
    }
    return result;
  }


  private String getOutput() {
    return temp_dir+File.separator+"price.dat";
  }
  private String getPolygonRate() {
    return temp_dir+File.separator+"polrate.dat";
    
  }
  private String getPointRate() {
    return temp_dir+File.separator+"pntrate.dat";
    
  }
  private String getFiles() {
    return temp_dir+File.separator+"files.dat";
    
  }
  private String getICSOpt() {
    return temp_dir+File.separator+"ics.opt";
    
  }
  /**
   * price.dat holds the price on its first line, a currency text on the second and any message
   * lines after. A missing file, a missing or empty first line, or a price that does not parse
   * yields 0.0, "SFr" and an error text instead.
   */
  private Vector getResult(String output) {
    FileInputStream f;
    
    f=TextFile.open(output);
    Vector result=new Vector(20);
    if (f==null) {
      Log.error("unable to find price.dat");
      result.add(new Double(0.0));
      result.add("SFr");
      result.add("error in price function");
      return result;
    }
    
    try {
      String buffer=TextFile.readln(f);
      Double price=Double.valueOf(buffer);
      result.add(price);
      buffer=TextFile.readln(f);
      result.add(buffer);
      while (true) {
        buffer=TextFile.readln(f);
        if (buffer==null) break;
        result.add(buffer);
      }
    }
    catch (Exception e) {
      Log.error("invalid price.dat", e);
      result.removeAllElements();
      result.add(new Double(0.0));
      result.add("SFr");
      result.add("error in price function");
    }
    
    TextFile.close(f);
    return result;
  }
  
  /**
   * Reads price.opt as "key value" lines split at the first space, with the value trimmed, so
   * "rate  12 " maps rate to "12" and a line without a space maps to "". A missing file gives an
   * empty table, and a read error keeps the lines read so far.
   */
  private Hashtable getOptions() {
    FileInputStream f;
    String optfile=temp_dir+File.separator+"price.opt";
    String buffer;
    Hashtable opts=new Hashtable(20);
    int i;
    
    f=TextFile.open(optfile);
    if (f==null) return opts;
    try {
      while (true) {
        buffer=TextFile.readln(f);
        if (buffer==null) break;
        i=buffer.indexOf(" ");
        if (i<0) opts.put(buffer,"");
        else opts.put(buffer.substring(0,i),buffer.substring(i+1).trim());
      }
    }
    catch (Exception e) {}
    TextFile.close(f);
    return opts;
  }
  
  /**
   * Adds one trapezoid term of the shoelace formula per segment after dividing the coordinates by
   * 100. A unit square walked (0,0),(1,0),(1,1),(0,1) and then closed gives -1, so the sign
   * depends on direction. delta reaches total only at SEG_CLOSE, so an unclosed subpath adds
   * nothing.
   */
  private void getSegmentArea(PathIterator pi) {
    int type=pi.currentSegment(coords);
    x=coords[0]/100;
    y=coords[1]/100;
    switch (type) {
    case PathIterator.SEG_MOVETO:
      first_x=x;
      first_y=y;
      delta=0;
      break;
    case PathIterator.SEG_CLOSE :
      // area = integral (x1,y1) to (x2,y2) over y*dx
      //      = y*(x2 - x1)
      // using: 1. y=ax+b    => a = (y2-y1)/(x2-x1)
      //        2. (y2+y1)/2 => y=ax+b
      delta+=(first_x-last_x)*(first_y+last_y)/2;
      total+=delta;
      break;
    default     :
      // area = integral (x1,y1) to (x2,y2) over y*dx
      //      = y*(x2 - x1)
      // using: 1. y=ax+b    => a = (y2-y1)/(x2-x1)
      //        2. (y2+y1)/2 => y=ax+b
      delta+=(x-last_x)*(y+last_y)/2;
      break;
    }
    // The previous point is needed by the next segment's term and by SEG_CLOSE.
    last_x=x;
    last_y=y;
  }
  
  /**
   * Area of the product's bounding box in product units, rounded: a box from (0,0) to (150.4,100)
   * gives 15040.
   */
  private long getFenceArea(IServerProduct p) {
    return Math.round((p.getMaxX()-p.getMinX())*
                      (p.getMaxY()-p.getMinY()));
  }
  
  /**
   * Resets total, walks every segment of s and returns the summed signed area, which also stays in
   * total for the caller.
   */
  private double getArea(Shape s) {
    PathIterator pi;
    
    pi=s.getPathIterator(null);
    total=0;
    while (!pi.isDone()) {
      getSegmentArea(pi);
      pi.next();
    }
    return total;
  }
  
  
  /**
   * getPrefix
   * 
   * <b>Main Task</b><br/>
   * Returns the product parameter "selection_prefix" used as prefix of the server selection
   *
   * <b>Policies</b>
   * <ol type=1>
   * <li>null is returned if "selection_prefix" does not exist
   * </ol>
   */
  private String getPrefix(IServerOrder o) {
    if (o.getProduct().getParams().get("selection_prefix")==null) return null;
    return (String)o.getProduct().getParams().get("selection_prefix");
  }
  
  /**
   * m becomes the single entry of the selection's params. The method writes pntrate.dat,
   * polrate.dat and files.dat into temp_dir and sets grand_total to the summed area of rated
   * polygons inside the fence.
   */
  private void generatePriceInfo(IServerOrder o,String m) {
    // With no model, no rate files are written and grand_total is 0.
    if (m.equals("")) { grand_total=0; return; }
    
    Query q;
    IServerSelection s = new IServerSelection();
    IServerProduct p = o.getProduct();
    
    s.setRange(p.getMinX(),p.getMinY(),p.getMaxX(),p.getMaxY());
    s.setPrefix(o.getUserDef().getPrefix());
    s.setFileFilter(o.getUserDef().getFileFilter());
    
    ClientGraphics  g;
    ClientPolygonRate pr;
    Double            val;
    Shape             shape;
    Area              a;
    Area              fence=null;
    String            selection_polygon;
    Hashtable             params;
    
    params=p.getParams();
    selection_polygon=(String)params.get("selection_polygon");
    // The fence is scaled by 100, like the shapes intersected with it: it is either the product
    // box or the polygon from the selection_polygon parameter.
    if (selection_polygon==null) {
      fence=new Area(new Rectangle2D.Double(p.getMinX()*100,
                                            p.getMinY()*100,
                                            (p.getMaxX()-p.getMinX())*100,
                                            (p.getMaxY()-p.getMinY())*100));
    } else {
      ClientPolyline pl = new ClientPolyline(0,-1.0F,selection_polygon);
      ClientPolygonRate pg = new ClientPolygonRate();
      
      pg.append(pl.getX(),pl.getY());
      fence = new Area(pg.getPath100());
    }
    
    // Replaces the user prefix set above with the product's selection_prefix, which may be null.
    s.setPrefix(getPrefix(o));
    Vector models = new Vector(1);
    models.add(m);
    s.setParams(models);
    q=new Query(s);

    Hashtable polrate=new Hashtable(10);
    Hashtable pntrate=new Hashtable(10);
    Hashtable files=new Hashtable(10);
    grand_total=0;
    while (true) {
      g=q.readNextObject();
      if (g==null) break;
      if (g instanceof ClientPolygonRate) {
        pr=(ClientPolygonRate)g;
        shape=pr.getPath100();
        a = new Area(shape);
        // Only the part of each rate polygon inside the fence counts; its area is added to its
        // rate class, and its data file is listed only when that area exceeds 1.0E-6.
        a.intersect(fence);
        val=(Double)polrate.get(pr.getRClass());
        double pval=0;
        if (val!=null) pval=val.doubleValue();
        double aval=getArea(a);
        polrate.put(pr.getRClass(),new Double(pval+aval));
        grand_total+=total;
        if (aval>1.0E-6) {
          files.put(q.getDataFile(),"");
        }
      } else
      if (g instanceof ClientPointRate) {
        ClientPointRate point=(ClientPointRate)g;
        // Points are tested against the product box, bounds included, not against the selection
        // polygon; each point inside adds 1 to its class and lists its data file.
        if ((point.getX()<p.getMinX()) ||
            (point.getX()>p.getMaxX()) ||
            (point.getY()<p.getMinY()) ||
            (point.getY()>p.getMaxY())) continue;
        Integer count=(Integer)pntrate.get(point.getRClass());
        int ival;
        if (count==null) ival=1; else ival=count.intValue()+1;
        pntrate.put(point.getRClass(),new Integer(ival));
        files.put(q.getDataFile(),"");
      }
    }
    // Each file is created before lines are appended, one "class value" line per key in Hashtable
    // order, so the line order is not fixed.
    FileUtil.createFile(getPointRate());
    FileUtil.createFile(getPolygonRate());
    FileUtil.createFile(getFiles());
    Enumeration e=pntrate.keys();
    while (e.hasMoreElements()) {
      String key=(String)e.nextElement();
      FileUtil.appendLine(getPointRate(),key+" "+pntrate.get(key));
    }
    e=polrate.keys();
    while (e.hasMoreElements()) {
      String key=(String)e.nextElement();
      FileUtil.appendLine(getPolygonRate(),key+" "+polrate.get(key));
    }
    e=files.keys();
    while (e.hasMoreElements()) {
      String key=(String)e.nextElement();
      FileUtil.appendLine(getFiles(),key);
    }
  }

  /**
   * Returns [price info, options], where price info is the Vector from getResult, or an error
   * triple when ICS fails. When no price function is defined, it returns the triple itself
   * instead.
   */
  public Vector calculatePrice(IServerOrder o) {
    Vector               results;
    ICS                  ics;
    String               optfile;
    String               prefix;
    
    results=new Vector(2);
    IServerProduct p = o.getProduct();
    
    String pfunction=p.getPriceFunction();
    if (pfunction==null) {
      Log.error("no price function defined for product "+p.getName());
      results.add(new Double(0.0));
      results.add("SFr");
      results.add("error in price function");
      return results;
    }
    // The price function reads "script,model", split at the first comma: "tarif,roads" gives
    // script tarif and model roads. Without a comma the model is "", so no rate files are written,
    // but their paths are still passed.
    int index=pfunction.indexOf(",");
    String pscript;
    String pmodel;
    if (index>0) {
      pscript=pfunction.substring(0,index);
      pmodel=pfunction.substring(index+1);
    } else {
      pscript=pfunction;
      pmodel="";
    }
    // temp_dir has to be set before generatePriceInfo, which builds its file paths from it.
    temp_dir=FileUtil.createTempDir();
    generatePriceInfo(o,pmodel);
    
    optfile=getICSOpt();
    FileUtil.createFile(optfile);

    
    Enumeration e=o.getProduct().getParams().keys();
    while (e.hasMoreElements()) {
      String name=(String)e.nextElement();
      // Only product parameters whose value class name contains STRING are written, as "name
      // value" lines ahead of the fixed keys.
      String type=o.getProduct().getParams().get(name).getClass().getName().toUpperCase();
      if (type.indexOf("STRING")>=0) {
        String value=(String)o.getProduct().getParams().get(name);
        FileUtil.appendLine(optfile,name+" "+value);
      }
    }
    FileUtil.appendLine(optfile,"geoshop ");
    FileUtil.appendLine(optfile,"script "+pscript);
    FileUtil.appendLine(optfile,"product "+p.getName());
    FileUtil.appendLine(optfile,"area "+Math.round(grand_total));
    FileUtil.appendLine(optfile,"fence_area "+getFenceArea(p));
    FileUtil.appendLine(optfile,"user "+o.getUser());
    FileUtil.appendLine(optfile,"topics "+buildTopicString(p.getModels()));
    FileUtil.appendLine(optfile,"polygon_rate "+getPolygonRate());
    FileUtil.appendLine(optfile,"point_rate "+getPointRate());
    FileUtil.appendLine(optfile,"files "+getFiles());
    FileUtil.appendLine(optfile,"temp_dir "+temp_dir);
    FileUtil.appendLine(optfile,"log "+temp_dir+File.separator+"price.log");
    FileUtil.appendLine(optfile,"output "+getOutput());
    prefix = (String)p.getParams().get("prefix");
    if (prefix==null) prefix="";
    FileUtil.appendLine(optfile,"prefix "+prefix);
    ics=new ICS();
    ics.setOpt("opt",optfile);
    if (!ics.run()) { 
      Log.error("unable to execute price function");
      Vector pi;
      
      pi=new Vector(3);
      pi.add(new Double(0.0));
      pi.add("SFr");
      pi.add("error in price function");
      results.addElement(pi);
      results.addElement(new Hashtable(0));
    } else {
      results.addElement(getResult(getOutput()));
      results.addElement(getOptions());
    }
    
    // The log is copied out and the folder deleted only after getResult and getOptions have read
    // their files from it.
    FileUtil.copyFile(temp_dir+File.separator+"price.log",ConfigDB.getTempDir());
    FileUtil.deleteDirectory(temp_dir);
    return results;
  }
}
