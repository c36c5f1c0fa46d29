/*
 * Holds a polyline's line style, width, vertex x and y arrays and an sattr value, built either
 * from given arrays or by parsing a string of x/y tokens.
 */
import java.util.Vector;

public class ClientPolyline extends ClientGraphics {

private int seqid;
private int lstyle;
private float width;
private double x[];
private double y[];
private int sattr;


   public ClientPolyline(int lstyle, float width, double x[], double y[], int sattr){
      this.lstyle=lstyle;
      this.width=width;
      this.x=x;
      this.y=y;
      this.sattr=sattr;
   }


   /**
    * Each token from StringUtil.toVector is split at its first slash, e.g. "1.5/2" gives x 1.5 and
    * y 2.0. At the first token with no slash or a bad number the constructor returns, leaving the
    * remaining vertices at 0.0 while the arrays keep full length; sattr is -1 for this form.
    */
   public ClientPolyline(int lstyle, float width, String pols){
      this.sattr=-1;
      this.lstyle=lstyle;
      this.width=width;
      Vector v = StringUtil.toVector(pols);
      x = new double[v.size()];
      y = new double[v.size()];
      int i = 0;
      int index; String cs;
      while(i<v.size()){
    	  cs=(String)v.elementAt(i);
      index = cs.indexOf("/");
      if(index<0) return;
      try{
         x[i] = Double.valueOf(cs.substring(0,index)).doubleValue();
         y[i] = Double.valueOf(cs.substring(index+1)).doubleValue();
      }
      catch(Exception e){ return; }
      i++;
      }
      v=null;
   }



   public void display(){
      Log.message("polyline "+id);
   }


   public float  getWidth() { return width; }
   public int    getLStyle(){ return lstyle; }
   public double[] getX() { return x; }
   public double[] getY() { return y; }
   public int getSAttr() { return sattr; }
   
   public String toString(){
       return "POLYLINE";
   }

}
