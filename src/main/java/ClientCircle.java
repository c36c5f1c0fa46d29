/**
 * Holds one circle read from an index: centre x/y, radius r, line style and width, and whether it
 * is filled. All values are fixed in the constructor and only read back.
 */
public class ClientCircle extends ClientGraphics {

private int lstyle;
private float width;
private double x;
private double y;
private double r;
private boolean fill;


   public ClientCircle(int lstyle, float width, double x, double y, double r, boolean fill){
      this.lstyle=lstyle;
      this.width=width;
      this.x=x;
      this.y=y;
      this.r=r;
      this.fill=fill;
   }

   public int     getLStyle(){ return lstyle; }
   public float   getWidth(){ return width; }
   public double  getX(){ return x; }
   public double  getY(){ return y; }
   public double  getR(){ return r; }
   public boolean getFill(){ return fill; }

} // class
