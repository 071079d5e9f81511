/*
 * Loads a sprite tree from a file under the stage model's clip directory when it is first needed,
 * and shows content built from it while the part is attached and the subclass reports that content
 * is needed. updateContent compares doNeedContent with the last answer it acted on, then either
 * removes the content or requests it. A request starts the disk load once; later requests reuse
 * the finished task's tree. The finish listener adds the content only if the task was not
 * cancelled, the part is still attached and the content is still needed. Subclasses build the
 * display tree in doCreateContent and can hook in after adding or before removing it.
 */
package yo.lib.yogl.stage.landscape.parts;

import rs.lib.App;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeDiskLoadTask;
import rs.lib.texture.SpriteTreeLoadTask;

import yo.lib.yogl.stage.landscape.LandscapePart;

public abstract class SpriteTreePart extends LandscapePart {
   protected DisplayObjectContainer myContent;
   private SpriteTreeLoadTask myPreloadTask;
   /**
    * The three checks cover a cancel from doDispose, a detach during loading and a change of
    * doNeedContent since the request, so addContent's own checks do not throw.
    */
   private BaseTask.FinishListener onPreloadFinish = new BaseTask.FinishListener() {
      public void onFinish(TaskEvent e) {
         if(!myPreloadTask.isCancelled()) {
            if(myIsAttached) {
               if(doNeedContent()) {
                  addContent();
               }
            }
         }
      }
   };
   public float scale = 1.0F;
   /**
    * Last doNeedContent answer acted on; updateContent only works when the answer changes, so
    * repeated calls with the same answer do nothing.
    */
   private boolean myContentRequested = false;
   private String myFilePath;

   public SpriteTreePart(String filePath, String path, String parentPath) {
      super(path, parentPath);
      this.myFilePath = filePath;
   }

   protected abstract boolean doNeedContent();

   protected abstract DisplayObjectContainer doCreateContent(SpriteTree spriteTree);

   protected void doDispose() {
      if(this.myPreloadTask != null) {
         if(this.myPreloadTask.isRunning()) {
            this.myPreloadTask.cancel();
         }

         this.myPreloadTask.dispose();
         this.myPreloadTask = null;
      }
   }

   protected void doAttach() {
      this.updateContent();
   }

   protected void doDetach() {
      if(this.myContentRequested) {
         this.myContentRequested = false;
         this.removeContent();
      }

   }

   protected void updateContent() {
      boolean needContent = this.doNeedContent();
      if(this.myContentRequested != needContent) {
         this.myContentRequested = needContent;
         if(!needContent) {
            this.removeContent();
         } else {
            this.requestContent();
         }
      }
   }

   /**
    * No task yet starts the load; a finished task without error adds content at once from its
    * loaded tree; a running task does nothing here, because the finish listener adds the content.
    */
   private void requestContent() {
      if(this.myPreloadTask == null) {
         this.preload();
      } else if(!this.myPreloadTask.isRunning()) {
         if(this.myPreloadTask.getError() == null) {
            this.addContent();
         }
      }
   }

   /**
    * Throws if content already exists, is no longer needed, or the subclass returns null;
    * otherwise the content goes into the content container before doAfterAddContent runs.
    */
   private void addContent() {
      if(this.myContent != null) {
         throw new RuntimeException("myContent is already added, this=" + this + ", myLandscape=" + this.myLandscape);
      } else {
         SpriteTree spriteTree = this.myPreloadTask.getSpriteTree();
         if(!this.doNeedContent()) {
            throw new RuntimeException("content is not needed, this=" + this + ", myLandscape=" + this.myLandscape);
         } else {
            this.myContent = this.doCreateContent(spriteTree);
            if(this.myContent == null) {
               throw new RuntimeException("myContent is null, this=" + this + ", myLandscape=" + this.myLandscape);
            } else {
               this.getContentContainer().addChild(this.myContent);
               this.doAfterAddContent();
            }
         }
      }
   }

   protected void doAfterAddContent() {
   }

   private void removeContent() {
      if(this.myContent != null) {
         this.doBeforeRemoveContent();
         // The content is removed through its current parent, not assumed to be the content
         // container.
         this.myContent.parent.removeChild(this.myContent);
         this.myContent = null;
      }

   }

   protected void doBeforeRemoveContent() {
   }

   private void preload() {
      if(this.myPreloadTask == null) {
         String url = this.stageModel.clipDir + "/" + this.myFilePath;
         this.myPreloadTask = new SpriteTreeDiskLoadTask(this.getLandscape().getYoStage().getRenderer(), url);
         // Creating the load task on the main thread is rejected with an exception, so preload
         // must be reached from another thread.
         if(Thread.currentThread() == App.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("SpriteTreeLoadTask created on main thread, url=" + url);
         } else {
            this.myPreloadTask.onFinishCallback = this.onPreloadFinish;
            this.myPreloadTask.start();
         }
      }
   }

   /**
    * Requires preload to have created the task first.
    */
   protected SpriteTree getSpriteTree() {
      return this.myPreloadTask.getSpriteTree();
   }
}
