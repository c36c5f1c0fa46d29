/*
 * Stores a rate polygon's boundary rings as alternating x and y arrays and answers inside tests by
 * building an even-odd GeneralPath scaled by 100. The rate class is kept in the inherited OClass
 * slot through setRClass and getRClass.
 */
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.util.Enumeration;
import java.util.Vector;

public class ClientPolygonRate extends ClientGraphics {

private int seqid;
private Vector boundaries;

   public ClientPolygonRate(){
      boundaries = new Vector(10);
   }


   public void append(double x[],double y[]){
      boundaries.addElement(x);
      boundaries.addElement(y);
   }



   public void display(){
      Log.message("polygon rate "+getRClass());
   }


   public Enumeration getBoundaries() { return boundaries.elements(); }

   
   public String toString(){
      return "POLYGON_RATE";
   }
   
 
 public GeneralPath getPath100(){
      GeneralPath p = new GeneralPath(Path2D.WIND_EVEN_ODD);
      Enumeration e = getBoundaries();
      while(e.hasMoreElements()){
	 double x[]=(double[])e.nextElement();
	 double y[]=(double[])e.nextElement();
	 int pcount = x.length;
	 int[] xi = new int[pcount];
	 int[] yi = new int[pcount];
	 // Coordinates are not shifted here, so both the path and the query point are multiplied by
	 // 100 and vertices are truncated to int; absolute values beyond about 21 million saturate at
	 // the int limits.
	 for(int i=0;i<pcount;i++){ xi[i]=(int)(100.0*x[i]); yi[i]=(int)(100.0*y[i]);}
	 p.append(new Polygon(xi,yi,pcount),false);
      }
  
     return p;
  }
  
  
  public boolean isInside(double x, double y){
      return getPath100().contains(100.0*x,100.0*y);
  }
  
  
  public void setRClass(String rclass){ setOClass(rclass); }
  public String getRClass(){ return getOClass(); }
  
  
}
