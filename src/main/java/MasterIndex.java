/*
 * Keeps a static table from layer name to a Vector of Index objects. initialize() fills it from
 * the .geo files under the configured layers directory, and mountIndexes, dismountIndexes and
 * deleteIndexes change it later. getGraphicIndexes answers a selection by walking the Vectors of
 * its requested layers and keeping the indexes whose box, scale range and file filters fit.
 * initialize() must run first, since root and layersDir are null until then.
 */
import ch.tormelia.geoshop.server.IServerSelection;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MasterIndex {
  private static String layersDir;
  /**
   * Each key is an entry name found directly under layersDir; its Vector is empty when that entry
   * held no model folders with .geo files.
   */
  private static Hashtable root;  // key= layer name
  private static Double   minX;
  private static Double   minY;
  private static Double   maxX;
  private static Double   maxY;
  private static ThreadPool tp=null;
  
  /**
   * Queues one AddLayerWorker per .geo file one folder below dir, and all of them fill the same
   * layer Vector, which addLayers then stores. Any exception ends the whole process with exit
   * status 1.
   */
  private static void addLayerIndexes(Vector layer,String dir) {
    String indexes[];
    File d;
    File f;
    
    try {
      d=new File(dir);
      if (!d.isDirectory()) return;
      tp=new ThreadPool(ConfigDB.getIndexThreads());
      indexes=d.list();
      for (int m=0;m<indexes.length;m++) { // for each model
        // Paths are built with File.separator as layersDir/layer/model/file.geo, and only files with
        // the "geo" extension are queued.
        f=new File(dir+File.separator+indexes[m]);
        if (f.isDirectory()) {
          String ind[]=f.list();
          for (int i=0;i<ind.length;i++) {
            if (FileUtil.getExtension(ind[i]).equals("geo")) {
              tp.doWork(new AddLayerWorker(layer,dir+File.separator+indexes[m]+File.separator+ind[i]));
            }
          }
        }
      }
      tp.terminate();
    }
    catch (Exception e) {
      Log.error("addLyerIndexes: "+e);
      e.printStackTrace();
      System.exit(1);
    }
  }
  
  
//*************************************************************************
//**************************** layers *****************************
//*************************************************************************
  private static void addLayers() {
    // Every entry of layersDir, file or folder, becomes a key; a non-directory entry gets an empty
    // Vector because addLayerIndexes returns early for it.
    String dirs[]=new File(layersDir).list();
    for (int i=0;i<dirs.length;i++) {
      Log.message("layer "+dirs[i]);
      Log.incNestLevel();
      Vector index=new Vector(20);
      addLayerIndexes(index,layersDir+File.separator+dirs[i]);
      root.put(dirs[i],index);
      Log.decNestLevel();
    }
  }

  public static void initialize() {
    Log.message("loading master index ...");
    Log.incNestLevel();
    
    root=new Hashtable(10);
    layersDir=ConfigDB.getLayersDir();
    addLayers();
    
    Log.decNestLevel();
  }

  /**
   * An unknown layer gives a fresh empty Vector that is not stored in root, so adding to it
   * registers nothing.
   */
  public static Vector getIndexes(String layer) {
    Vector indexes=(Vector)root.get(layer);
    if (indexes==null) return new Vector(1);
    return indexes;
  }

  /**
   * Case-insensitive match on "model\datafile": model Roads with file A.itf matches the entry
   * "roads\a.itf" but not "roads/a.itf".
   */
  private static boolean indexIsInFileList(Index i,Vector files) {
    String dname=(i.getModel()+"\\"+i.getDataFile()).toLowerCase();
    Enumeration e=files.elements();
    while (e.hasMoreElements()) {
      String fname=((String)e.nextElement()).toLowerCase();
      if (fname.equals(dname)) return true;
    }
    return false;
  }
  
  /*
   * Calculate the map range based on selected files
   */
  public static boolean setRangeFromFiles(IServerSelection s,Vector files) {
    // Unites the boxes of all listed indexes across all layers, so (0,0,10,10) and (5,-2,20,8)
    // give (0,-2,20,10); if none is listed, first stays true and the selection is left unchanged.
    double minx=0;
    double miny=0;
    double maxx=0;
    double maxy=0;
    boolean first=true;

    Enumeration e=root.elements();
    while (e.hasMoreElements()) {
      Vector indexes=(Vector)e.nextElement();
      if (indexes==null) continue;
      Enumeration e2=indexes.elements();
      while (e2.hasMoreElements()) {
        Index i=(Index)e2.nextElement();
        if (!indexIsInFileList(i,files)) continue;
        if (first) {
          minx=i.getMinX();
          miny=i.getMinY();
          maxx=i.getMaxX();
          maxy=i.getMaxY();
          first=false;
        } else {
          if (i.getMinX()<minx) minx=i.getMinX();
          if (i.getMinY()<miny) miny=i.getMinY();
          if (i.getMaxX()>maxx) maxx=i.getMaxX();
          if (i.getMaxY()>maxy) maxy=i.getMaxY();
        }
      }
    }
    if (!first) {
      s.setRange(minx,miny,maxx,maxy);
      return true;
    }
    return false;
  }

  /**
   * Prefix test: the pattern, minus a leading '-', is compared character by character with the
   * start of fname, with '?' matching anything, so "ab?" matches "abcd.itf"; callers must keep the
   * pattern no longer than fname, or charAt throws.
   */
  private static boolean matches(String fname,String pattern) {
    boolean m=true;
    String p=null;
    if (pattern.startsWith("-")) {
      p=pattern.substring(1);
    } else {
      p=pattern;
    }
    
    for (int j=0;j<p.length();j++) {
      if ((fname.charAt(j)==p.charAt(j)) ||
          (p.charAt(j)=='?')) {
        // continue
      } else {
        m=false;
        break;
      }
    }
    return m;
  }
  
  /**
   * The last matching pattern decides: a leading '-' gives false, otherwise true. For ab* then
   * -abx*, "abxy" ends false and "abc" ends true; with no match at all the result is false.
   */
  private static boolean matchesRegex(String fname,String patternl) {
    Vector patternv;
    
    patternv=StringUtil.toVector(patternl);
    boolean matched=false;
    for (int i=0;i<patternv.size();i++) {
      String pattern=(String)patternv.elementAt(i);
      String p=pattern;
      if (p.startsWith("-")) {
        p=p.substring(1);
      }
      if (p.length()>fname.length()) continue;
      boolean m=true;
      if (pattern.indexOf('*')==-1) {
        m = matches(fname,pattern);
      } else {
        // '*' becomes ".*?" and '?' becomes ".?", matched against the whole name, so '?' may match
        // no character here, and '.' keeps its regex meaning.
        m=fname.matches(p.replace("?",".?").replace("*",".*?"));
      }
      if (m) {
        if (pattern.startsWith("-")) {
          matched=false;
        } else {
          matched=true;
        }
      }
    }
    return matched;
  }

  /**
   * Each entry of s.getParams() is a layer name, optionally followed by ":" and a ";"-separated
   * list of exact data file names. An index is kept when it passes that list, is mounted and
   * non-empty, has a scale range that holds the selection area and a box that overlaps the
   * selection, and passes the model file filter or, when there is no filter table, the prefix.
   */
  public static Vector getGraphicIndexes(IServerSelection s) {
    Hashtable                  p;
    int                        pos;
    Vector                     indexbuffer;
    double                     x1;
    double                     y1;
    double                     x2;
    double                     y2;
    double                     area;
    Vector                     layers;
    
    // fetch all objects within selection
    x1=s.getMinX();
    y1=s.getMinY();
    x2=s.getMaxX();
    y2=s.getMaxY();
    
    // Corners (0,0) and (200,100) give area 20000, so an index with range 0 to 10000 is skipped
    // below.
    area=Math.abs((x2-x1)*(y2-y1));

    indexbuffer=new Vector(200);
    layers=s.getParams();
    
    for (int i=0;i<layers.size();i++) {
      String  layername;
      // get all objects from all indexes
      layername=(String)layers.elementAt(i);
      String filefilter  = null;
      pos=layername.indexOf(":");
      if (pos>0) {
        filefilter = layername.substring(pos+1);
        layername  = layername.substring(0,pos);
      }
      Vector indexes=MasterIndex.getIndexes(layername);
      // If the part before ':' names no loaded layer, the part after it is used as the layer, with
      // no file list, so "x:roads" reads layer roads.
      if ((indexes.size()==0) && (filefilter!=null)) {
        indexes=MasterIndex.getIndexes(filefilter); 
        layername  = filefilter;
        filefilter = null;
      }  
      if (filefilter!=null) filefilter=filefilter.toLowerCase();
      for (int k=0;k<indexes.size();k++) {
        Index               ind;
        ind=(Index)indexes.elementAt(k);

        // apply file filter
        if (filefilter != null) {
          String fname=ind.getDataFile().toLowerCase();
          Vector filters;
          
          filters = StringUtil.toVector(filefilter,";");
          boolean found=false;
          for (int l=0;l < filters.size(); l++) {
            String filter = (String)filters.elementAt(l);
            if (filter.equals(fname)) {
              found=true;
              break;
            }
          }
          if (!found) continue;
        }

        if (!ind.isMounted()) continue;
        if (ind.getObjCount()==0) continue; // optimization
        if (area < ind.getMinRange()) continue; 
        if (area > ind.getMaxRange()) continue;
        if (!IndexUtil.boxOverlap(x1,y1,x2,y2,
                                  ind.getMinX(),ind.getMinY(),
                                  ind.getMaxX(),ind.getMaxY())) continue;
        // With a filter table, only this model's entry applies and the prefix is ignored, even
        // when the model has no entry.
        if (s.getFileFilter() != null) {
          p=s.getFileFilter();
          if (p.get(ind.getModel())!=null) {
            String ff=((String)p.get(ind.getModel())).toLowerCase();
            if (!matchesRegex(ind.getDataFile().toLowerCase(), ff)) continue;
          }
        } else
        if (s.getPrefix() != null) {
          if (!matchesRegex(ind.getDataFile().toLowerCase(), s.getPrefix().toLowerCase())) continue;
        }
        indexbuffer.addElement(ind);
      }
    }
    
    return indexbuffer;
  }

  /**
   * Returns the last position of ch, or -1 when s does not contain it.
   */
  public static int lastIndexOf(String s,char ch) {
    int i;
    
    i=s.length();
    while (--i>=0) if (s.charAt(i)==ch) break;
    
    return i;
  }

  /**
   * For each layer folder holding model/<name>_1.geo, mounts the Index with that model and file
   * name or creates one from the file, adding the layer to root if it is absent. Here model is
   * compared case-sensitively.
   */
  public static void mountIndexes(String model,String dfile) {
    String layer;
    String layers[];
    Index  ind;
    
    // extract filename part
    String dname=FileUtil.getFileName(dfile);
    
    layers=new File(layersDir).list();
    for (int j=0;j<layers.length;j++) {
      layer=layers[j];
      String ifile=layersDir+File.separator+layer+File.separator+model+File.separator+dname+"_1.geo";
      if (FileUtil.fileExists(ifile)) {
        Vector indexes=(Vector)root.get(layer);
        if (indexes==null) {
          indexes=new Vector(20);
          root.put(layer,indexes);
          Log.message("new layer "+layer+" created.");
        }
        boolean found=false;
        for (int k=0;k<indexes.size();k++) {
          ind=(Index)indexes.elementAt(k);
          if (FileUtil.getFileName(ind.getDataFile()).equals(dname) && ind.getModel().equals(model)) {
            ind.mount(true);
            found=true;
            break;
          }
        }
        if (!found) {
          ind=new Index(ifile);
          ind.mount(true);
          indexes.addElement(ind);
        }
      }
    }
  }
  
  /**
   * Dismounts the indexes whose model matches ignoring case and whose data file name matches
   * exactly; the entries stay in root, so mountIndexes can mount them again.
   */
  public static void dismountIndexes(String model,String dfile) {
    Enumeration e;
    String df;
    String di;
    String mf=model.toLowerCase();

    // extract filename part
    df=FileUtil.getFileName(dfile);

    e=root.elements();
    while (e.hasMoreElements()) {
      Vector indexes=(Vector)e.nextElement();
      for (int i=0;i<indexes.size();i++) {
        Index ind=(Index)indexes.elementAt(i);
        String mi=ind.getModel().toLowerCase();
        di=FileUtil.getFileName(ind.getDataFile());
        if (mi.equals(mf) && di.equals(df)){
          ind.dismount();
        }
      }
    }
  }

  public static void deleteIndexes(String model,String dfile) {
    Enumeration e;
    Vector dindex;
    String df;
    String di;
    String mf=model.toLowerCase();

    // extract filename part
    df=FileUtil.getFileName(dfile);

    // remove all existing entries
    e=root.elements();
    while (e.hasMoreElements()) {
      Vector indexes=(Vector)e.nextElement();
      // Matches are removed only after the walk, because removing during the Vector's own
      // enumeration would shift later elements and skip some.
      dindex=new Vector(10);
      
      Enumeration e1=indexes.elements();
      while (e1.hasMoreElements()) {
        Index ind=(Index)e1.nextElement();
        String mi=ind.getModel().toLowerCase();
        di=FileUtil.getFileName(ind.getDataFile());
        if (mi.equals(mf) && di.equals(df)) {
          ind.delete();
          dindex.addElement(ind);
        }
      }
      
      Enumeration e2=dindex.elements();
      while (e2.hasMoreElements()) {
        Index ind=(Index)e2.nextElement();
        indexes.removeElement(ind);
      }
    }
  }
  
  public static double getMinX() {
    if (minX==null) return 0; else return minX;
  }
  
  public static double getMaxX() {
    if (maxX==null) return 1000000; else return maxX;
  }
  
  public static double getMinY() {
    if (minY==null) return 0; else return minY;
  }
  
  public static double getMaxY() {
    if (maxY==null) return 1000000; else return maxY;
  }
}
