/**
 * A point with a rate class. x and y are fixed at construction, and the rate class shares the
 * inherited OClass field.
 */
public class ClientPointRate extends ClientGraphics {

private double x;
private double y;


   public ClientPointRate(double x, double y){
      this.x=x;
      this.y=y;
   }

   public double getX(){ return x; }
   public double getY(){ return y; }

   /**
    * The rate class is kept in the inherited OClass field.
    */
   public String getRClass(){ return getOClass(); }

} // class
