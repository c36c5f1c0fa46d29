/*
 * Iterates over the objects of a selection across several indexes. When the previous index is used
 * up, the next one is read whole over the selection's box, and its objects are handed out one at a
 * time.
 */
import ch.tormelia.geoshop.server.IServerSelection;

import java.util.Vector;

/**
 * Reads the objects of a selection: the indexes of MasterIndex.getGraphicIndexes, one after the
 * other, each over the selection's box.
 */
public class Query {

private IServerSelection s;
private Vector indexes;
private int next = 0;        // next index to read
private Vector objects = new Vector(0);
private int pos = 0;         // next object of objects
/**
 * Null until the first index is read, and getDataFile depends on it, so call getDataFile only
 * after readNextObject has returned an object.
 */
private Index current = null;


   public Query(IServerSelection s){
      this.s=s;
      indexes = MasterIndex.getGraphicIndexes(s);
   }

   /**
    * Null at the end.
    */
   public ClientGraphics readNextObject(){
      // A loop rather than an if, so indexes whose objects come back empty are skipped.
      while(pos>=objects.size()){
         if(next>=indexes.size()) return null;
         current = (Index)indexes.elementAt(next++);
         objects = current.readObjects(s.getMinX(),s.getMinY(),s.getMaxX(),s.getMaxY());
         pos = 0;
      }
      return (ClientGraphics)objects.elementAt(pos++);
   }

   public Vector getIndexes(){ return indexes; }

   /**
    * The data file of the index that the last object came from.
    */
   public String getDataFile(){ return current.getDataFile(); }

} // class
