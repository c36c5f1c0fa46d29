/*
 * Describes a raster by its file name, grid size, parameter string and outline rings, and tests
 * points against that outline. Rings are appended as an x array followed by a y array in one
 * Vector and read back in pairs by getPath100, which joins them under the even-odd rule.
 */
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.util.Enumeration;
import java.util.Vector;

public class ClientRaster extends ClientGraphics {

private int seqid;
private Vector boundaries;
private String fname;
private int gridsize;
private String params;

public ClientRaster(){
	boundaries = new Vector(10);
}

public void setParams(String params){ this.params=params; }
public String getParams(){ return params; }

public void setFName(String fname){ this.fname=fname; }
public String getFName(){ return fname; }

public void setGridSize(int gridsize){ this.gridsize=gridsize; }
public int getGridSize(){ return gridsize; }

public void append(double x[],double y[]){
      boundaries.addElement(x);
      boundaries.addElement(y);
   }

   public void display(){
      Log.message("raster "+id);
   }


   public Enumeration getBoundaries(){ return boundaries.elements(); }


   public String toString(){
      return "RASTER";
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
   // Both the path and the query point are scaled by 100 and the vertices truncated to int, so
   // inside tests resolve to 0.01 units; y must be at least as long as x, or the Polygon
   // constructor throws IndexOutOfBoundsException.
   for(int i=0;i<pcount;i++){ xi[i]=(int)(100.0*x[i]); yi[i]=(int)(100.0*y[i]);}
   p.append(new Polygon(xi,yi,pcount),false);
      }

     return p;
  }

public boolean isInside(double x, double y){
      return getPath100().contains(100.0*x,100.0*y);
  }

} // class
