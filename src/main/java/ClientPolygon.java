/*
 * Holds a polygon as a set of boundary rings and tests points against them with Java2D. append
 * stores each ring as an x array followed by a y array in one Vector, and getPath100 reads them
 * back two at a time, so the pairs must stay in order. The rings are combined under the even-odd
 * rule, so a ring lying inside another ring counts as a hole.
 */
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.util.Enumeration;
import java.util.Vector;

public class ClientPolygon extends ClientGraphics {

private int seqid;
private int color;
private int sattr;
private Vector boundaries;


   public ClientPolygon(int sattr){
      boundaries = new Vector(10);
      this.sattr=sattr;
   }


   public void append(double x[],double y[]){
      boundaries.addElement(x);
      boundaries.addElement(y);

   }


   public void display(){
      Log.message("polygon "+id);
      for(int i=0;i<boundaries.size();i+=2){
          Log.message("boundary "+i);
          double boundary_x[] = (double[])boundaries.elementAt(i);
          double boundary_y[] = (double[])boundaries.elementAt(i+1);
          for(int j=0;j<boundary_x.length;j++){
              Log.message("   point "+boundary_x[j]+"/"+boundary_y[j]);
          }
      }
   }

   public int getSAttr() { return sattr; }
   public Enumeration getBoundaries() { return boundaries.elements(); }


   public String toString(){
       return "POLYGON";
   }


  private GeneralPath getPath100(double xo, double yo){
      GeneralPath p = new GeneralPath(Path2D.WIND_EVEN_ODD);
      Enumeration e = getBoundaries();
      while(e.hasMoreElements()){
	 double x[]=(double[])e.nextElement();
	 double y[]=(double[])e.nextElement();
	 int pcount = x.length;
	 int[] xi = new int[pcount];
	 int[] yi = new int[pcount];
	 // The query point is subtracted before scaling by 100 and truncating toward zero, so the test
	 // resolves to 0.01 units and the values stay small near the point; e.g. vertex x 2.0 against
	 // point x 1.234 gives (int)76.6 = 76.
	 for(int i=0;i<pcount;i++){ xi[i]=(int)(100.0*(x[i]-xo)); yi[i]=(int)(100.0*(y[i]-yo));}
	 p.append(new Polygon(xi,yi,pcount),false);
      }
     return p;
  }


  public boolean isInside(double x, double y){
      // The path is rebuilt relative to the query point on every call, so the point always sits at
      // the origin.
      return getPath100(x,y).contains(0.0,0.0);
  }




}
