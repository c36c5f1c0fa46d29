/*
 * Runs as a task that mounts one Index from a file name and adds it to the shared layer Vector
 * only when its data file exists under the pool's model folder; otherwise it logs an orphan.
 */
import java.io.File;
import java.util.Vector;

public class AddLayerWorker implements Runnable {

private Vector layer;
private String fname;


public AddLayerWorker(Vector layer, String fname){

   this.layer=layer;
   this.fname=fname;
}

public void run(){
Index ind = new Index(fname);
ind.mount(!ConfigDB.getFastBoot());

  if(FileUtil.fileExists(ConfigDB.getPoolDir()+File.separator+ind.getModel()+File.separator+ind.getDataIndexFile())){
      // Vector.addElement is synchronized, so several workers can append to the same layer list at
      // once.
      layer.addElement(ind);
   }
   else{
       Log.error("orphan index "+ind.getLayer()+"/"+ind.getModel()+"/"+FileUtil.getFileName(ind.getFileName())+".geo");
   }

}


}
