/*
 * Loads a season-specific sprite tree, either from bundled assets or by server download, and shows
 * its root as this book's content container, replacing it when the resolved season id changes. The
 * first load comes from doCreatePreloadTask wrapped in a 2000 ms timeout; later loads start from
 * updateSeasonLoading, from reloadSeason after the renderer is created again, or from doAttach.
 * Every load shares one finish path that clears the task fields, disposes the old tree and
 * attaches the new one if the book is attached. For the land role, a LandscapeStubOfSky fills the
 * land area below the sky horizon while no tree is shown, and a newly attached season fades in
 * over it before the stub is removed.
 */
package yo.lib.yogl.stage.landscape.parts;

import java.io.File;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.SceneRenderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.TimeoutTask;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeDownloadTask;
import rs.lib.texture.SpriteTreeDiskLoadTask;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.lib.model.server.AppdataServer;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.LandPart;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeStubOfSky;

public class SpriteTreeSeasonBook extends SeasonBook {
   /**
    * Values for fileResidence: assets gives a disk load with an "assets:" url, server gives a
    * download task, and any other value makes createSeasonLoadTask throw.
    */
   public static final int RESIDENCE_ASSETS = 1;
   public static final int RESIDENCE_SERVER = 2;
   private LandscapeStubOfSky myLandscapeStub;
   /**
    * Opacity applied to the content container during the fade-in, from 0 up to 1.
    */
   private float mySeasonAlpha;
   private DelayTimer mySeasonFadeInTimer;
   private SpriteTreeLoadTask mySeasonLoadTask;
   protected SpriteTree mySeasonSpriteTree;
   /**
    * When the renderer signals it was created again, the season is reloaded at once if attached;
    * otherwise the pending flag defers the reload to the next doAttach.
    */
   private EventListener onGlContextRestored = new EventListener() {
      public void onEvent(Event e) {
         Logger.log("SpriteTreeSeasonBook.onGlContextRestored(), hashCode=" + hashCode());
         if(myIsAttached) {
            reloadSeason();
         } else {
            myGlContextRestorePending = true;
         }

      }
   };
   /**
    * The started flag lets the finish handler check that start and finish arrive in pairs; a start
    * after disposal is only reported, not forwarded to the landscape.
    */
   private EventListener onSeasonLoadStart = new EventListener() {
      public void onEvent(Event e) {
         Logger.log("SpriteTreeSeasonBook.onSeasonLoadStart(), myPath=" + myPath);
         mySeasonLoadStarted = true;
         if(myIsDisposed) {
            Logger.analyticsAssert2("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed");
         } else {
            myLandscape.notifyOnSeasonLoadStart();
         }
      }
   };
   private boolean mySeasonLoadStarted = false;
   /**
    * finishSeasonLoad runs before the landscape is notified, so the task fields are already
    * cleared and the new tree installed when landscape listeners react.
    */
   private BaseTask.FinishListener onSeasonLoadFinish = new BaseTask.FinishListener() {
      public void onFinish(TaskEvent e) {
         SpriteTreeLoadTask task = (SpriteTreeLoadTask)e.getTask();
         if(!mySeasonLoadStarted) {
            Logger.logSevere("Season load start is not recorded, myPath=" + myPath);
         }

         mySeasonLoadStarted = false;
         this.finishSeasonLoad();
         Logger.log("SpriteTreeSeasonBook.onSeasonLoad(), task.isStarted()=" + task.isStarted());
         if(myLandscape == null) {
            String message = "myLandscape is null, isDisposed()=" + myIsDisposed + ", isAttached=" + myIsAttached + ", this=" + this + ", myPath=" + myPath + ", mySeasonLoadTask=" + mySeasonLoadTask;
            if(mySeasonLoadTask != null) {
               message = message + ", mySeasonLoadTask.isCancelled()=" + mySeasonLoadTask.isCancelled() + ", mySeasonLoadTask.getError()=" + mySeasonLoadTask.getError() + ", mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning();
            }

            message = message + ", task.constructionStack...\n" + CoreUtil.getStackTraceString(task.constructionStack);
            throw new IllegalStateException(message);
         } else {
            myLandscape.notifyOnSeasonLoadFinish(task);
         }
      }

      // Requires a started, finished task and a recorded loading id. Both listeners are unhooked
      // before the fields are cleared, so the task cannot call back into this book. When not
      // disposed and successful, mySeasonId takes the loaded id, the old season is detached and
      // its tree disposed, and the new root is attached if the book is attached. A failed or
      // cancelled load only clears the fields and leaves the previous season shown.
      private void finishSeasonLoad() {
         if(mySeasonLoadTask.isRunning()) {
            throw new IllegalStateException("mySeasonLoadTask is running");
         } else if(!mySeasonLoadTask.isStarted()) {
            throw new IllegalStateException("mySeasonLoadTask was not started");
         } else if(myLoadingSeasonId == null) {
            throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, skipped, this=" + this);
         } else {
            SpriteTreeLoadTask task = mySeasonLoadTask;
            String seasonId = myLoadingSeasonId;
            mySeasonLoadTask.onStartSignal.remove(onSeasonLoadStart);
            mySeasonLoadTask.onFinishCallback = null;
            mySeasonLoadTask = null;
            myLoadingSeasonId = null;
            Logger.log("SpriteTreeSeasonBook.onSeasonLoadFinish(), task.isStarted=" + task.isStarted() + ", task.isCancelled()=" + task.isCancelled() + ", task.getError()=" + task.getError() + ", myPath=" + myPath + ", myIsDisposed=" + myIsDisposed);
            if(!myIsDisposed) {
               if(task.isSuccess()) {
                  mySeasonId = seasonId;
                  if(myIsAttached) {
                     // Detaching first takes the old root out of the display list before its tree
                     // is disposed below.
                     detachSeason();
                  }

                  if(mySeasonSpriteTree != null) {
                     mySeasonSpriteTree.dispose();
                  }

                  mySeasonSpriteTree = task.getSpriteTree();
                  if(mySeasonSpriteTree == null) {
                     throw new IllegalStateException("spriteTree is null, loadedSeasonId=" + mySeasonId + ", this=" + this);
                  } else {
                     if(myIsAttached) {
                        attachSeason();
                     }

                  }
               }
            }
         }
      }
   };
   /**
    * With the 16 ms timer from fadeInSeason, each tick adds 16/600, about 0.0267, so alpha passes
    * 1 on the 38th tick, roughly 600 ms. Alpha is then clamped to 1, the timer is stopped and
    * dropped, and the stub is removed before the final alpha is applied.
    */
   private EventListener onFadeTick = new EventListener() {
      public void onEvent(Event e) {
         mySeasonAlpha += mySeasonFadeInTimer.getDelay() / 600.0F;
         if(mySeasonAlpha > 1.0F) {
            mySeasonAlpha = 1.0F;
            mySeasonFadeInTimer.stop();
            mySeasonFadeInTimer.onTick.remove(this);
            mySeasonFadeInTimer = null;
            if(myLandscapeStub != null) {
               detachLandscapeStub();
            }
         }

         reflectSeasonAlpha();
      }
   };
   public int fileResidence = RESIDENCE_ASSETS;
   /**
    * fileVersionIndex and serverPath are read only when building a server download task.
    */
   public int fileVersionIndex = 0;
   public String serverPath = null;
   /**
    * When true, a stub is shown while no season tree exists, and the new season fades in over it.
    */
   protected boolean myIsLandRole = true;
   /**
    * Season id of the load in flight, set together with mySeasonLoadTask and cleared by
    * finishSeasonLoad.
    */
   private String myLoadingSeasonId = null;
   private boolean myGlContextRestorePending = false;

   public SpriteTreeSeasonBook(String path) {
      super(path);
      Logger.log("SpriteTreeSeasonBook(), path=" + path + ", hashCode=" + this.hashCode());
   }

   public SpriteTreeSeasonBook(String path, String parentPath) {
      super(path, parentPath);
   }

   protected void doInit() {
      this.myLandscape.getYoStage().getRenderer().createdSignal.add(this.onGlContextRestored);
   }

   /**
    * A running load is cancelled; a finished one only has its listeners unhooked. The tree and any
    * fade timer are then released before the superclass dispose.
    */
   protected void doDispose() {
      Logger.log("SpriteTreeSeasonBook.doDispose(), path=" + this.myPath + "mySeasonLoadTask=" + this.mySeasonLoadTask);
      this.myLandscape.getYoStage().getRenderer().createdSignal.remove(this.onGlContextRestored);
      if(this.mySeasonLoadTask != null) {
         Logger.log("mySeasonLoadTask.isRunning()=" + this.mySeasonLoadTask.isRunning());
         if(this.mySeasonLoadTask.isRunning()) {
            this.mySeasonLoadTask.cancel();
         } else {
            this.mySeasonLoadTask.onStartSignal.remove(this.onSeasonLoadStart);
            this.mySeasonLoadTask.onFinishCallback = null;
         }

         this.mySeasonLoadTask = null;
      }

      if(this.mySeasonSpriteTree != null) {
         this.mySeasonSpriteTree.dispose();
         this.mySeasonSpriteTree = null;
      }

      if(this.mySeasonFadeInTimer != null) {
         this.mySeasonFadeInTimer.stop();
         this.mySeasonFadeInTimer.onTick.remove(this.onFadeTick);
         this.mySeasonFadeInTimer = null;
      }

      super.doDispose();
   }

   /**
    * Rejects a null season id or a load already in flight. The returned TimeoutTask wraps the
    * season load with a 2000 ms limit, while the inner task keeps the finish callback that
    * installs the tree; its construction stack is chained to the landscape's for the message
    * thrown when the landscape is gone.
    */
   protected BaseTask doCreatePreloadTask() {
      YoStage yoStage = this.myLandscape.getYoStage();
      SceneRenderer renderer = yoStage.getRenderer();
      String seasonId = this.resolveSeasonId();
      if(seasonId == null) {
         throw new RuntimeException("seasonId is null, momentModel...\n" + yoStage.getModel().momentModel);
      } else {
         if(this.mySeasonLoadTask != null) {
            throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + this.mySeasonId);
         } else {
            this.mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
            this.myLoadingSeasonId = seasonId;
            TimeoutTask timeoutTask = new TimeoutTask(2000L, this.mySeasonLoadTask);
            timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");
            this.mySeasonLoadTask.constructionStack.initCause(this.myLandscape.constructionStack);
            return timeoutTask;
         }
      }
   }

   /**
    * A pending context restore reloads everything; with no tree yet only the stub is shown for the
    * land role; with a tree, it is attached and then checked against the current season id, which
    * may have changed while detached.
    */
   protected void doAttach() {
      if(this.myGlContextRestorePending) {
         this.myGlContextRestorePending = false;
         this.reloadSeason();
      } else {
         SpriteTree spriteTree = this.mySeasonSpriteTree;
         if(spriteTree == null) {
            if(this.myIsLandRole) {
               this.attachLandscapeStub();
            }

         } else if(spriteTree.getRoot() == null) {
            throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + this.mySeasonId + ", path=" + this.myPath);
         } else {
            this.attachSeason();
            this.updateSeasonLoading();
         }
      }
   }

   protected void doDetach() {
      if(this.myLandscapeStub != null) {
         this.detachLandscapeStub();
      }

      this.detachSeason();
   }

   /**
    * Detaches the shown season, shows the stub for the land role, cancels any load in flight and
    * starts a new load for the current season id; the finish handler attaches the result and fades
    * it in over the stub.
    */
   private void reloadSeason() {
      SceneRenderer renderer = this.myLandscape.getYoStage().getRenderer();
      if(this.myContentContainer != null) {
         this.detachSeason();
      }

      if(this.myLandscapeStub == null && this.myIsLandRole) {
         this.attachLandscapeStub();
      }

      if(this.mySeasonLoadTask != null) {
         this.mySeasonLoadTask.cancel();
      }

      String seasonId = this.resolveSeasonId();
      this.mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
      this.myLoadingSeasonId = seasonId;
      this.mySeasonLoadTask.start();
   }

   private void attachLandscapeStub() {
      if(this.myLandscapeStub != null) {
         throw new RuntimeException("myLandscapeStub is not null");
      } else {
         this.myLandscapeStub = new LandscapeStubOfSky(this.getLandscape());
         LandPart land = this.getLandscape().getLand();
         int skyHorizonLevel = land.getSkyHorizonLevel();
         DisplayObjectContainer container = (DisplayObjectContainer)this.getDob();
         container.addChild(this.myLandscapeStub);
         // The stub starts one vector-scale unit above the sky horizon level; for example horizon
         // 300, scale 2 and land height 800 give y 298 and height 500.
         this.myLandscapeStub.setY((float)skyHorizonLevel - 1.0F * this.getLandscape().getVectorScale());
         this.myLandscapeStub.setWidth(land.getWidth());
         this.myLandscapeStub.setHeight(land.getHeight() - (float)skyHorizonLevel);
      }
   }

   private void detachLandscapeStub() {
      DisplayObjectContainer container = (DisplayObjectContainer)this.getDob();
      container.removeChild(this.myLandscapeStub);
      this.myLandscapeStub.dispose();
      this.myLandscapeStub = null;
   }

   /**
    * The tree root becomes the content container that reflectSeasonAlpha and detachSeason act on.
    * It fades in only when a stub is present; afterwards the landscape is invalidated and applied
    * so it takes the new content into account.
    */
   private void attachSeason() {
      DisplayObjectContainer root = this.mySeasonSpriteTree.getRoot();
      DisplayObjectContainer container = (DisplayObjectContainer)this.getDob();
      container.addChild(root);
      this.setContentContainer(root);
      if(this.myLandscapeStub != null) {
         this.fadeInSeason();
      }

      this.doAfterAttachSeason();
      this.getLandscape().invalidate();
      this.getLandscape().apply();
   }

   protected void doAfterAttachSeason() {
   }

   /**
    * The fade timer is stopped first, so no later tick sets alpha on a container that has been
    * cleared.
    */
   private void detachSeason() {
      this.doBeforeDetachSeason();
      if(this.mySeasonFadeInTimer != null) {
         this.mySeasonFadeInTimer.stop();
         this.mySeasonFadeInTimer.onTick.remove(this.onFadeTick);
         this.mySeasonFadeInTimer = null;
      }

      if(this.myContentContainer != null) {
         DisplayObjectContainer container = (DisplayObjectContainer)this.getDob();
         container.removeChild(this.myContentContainer);
         this.setContentContainer(null);
      }
   }

   protected void doBeforeDetachSeason() {
   }

   protected void doPossibleSeasonChange() {
      this.updateSeasonLoading();
   }

   /**
    * Works only while attached and with a loaded tree; each call builds a new display object for
    * the key from the current season's tree.
    */
   public DisplayObject buildDobForKey(String path) {
      if(!this.myIsAttached) {
         throw new RuntimeException("SeasonBook is not attached");
      } else {
         SpriteTree spriteTree = this.mySeasonSpriteTree;
         if(spriteTree == null) {
            throw new RuntimeException("myCurrentSpriteTree is null, name=" + path + ", seasonBook is attached");
         } else {
            return spriteTree.createDisplayObject(path);
         }
      }
   }

   /**
    * A load already in flight for the resolved id is left alone; one for another id is cancelled
    * and dropped. A new load starts only when the shown season differs from the resolved one, e.g.
    * shown "summer", resolved "winter", nothing loading starts a winter load.
    */
   private void updateSeasonLoading() {
      String seasonId = this.resolveSeasonId();
      if(this.myLoadingSeasonId != null) {
         if(CoreUtil.equalsNullSafe(this.myLoadingSeasonId, seasonId)) {
            return;
         }

         this.mySeasonLoadTask.cancel();
         Logger.log("Season loading cancelled, myLoadingSeasonId=" + this.myLoadingSeasonId + ", seasonId=" + seasonId);
         this.mySeasonLoadTask = null;
      }

      if(!CoreUtil.equalsNullSafe(this.mySeasonId, seasonId)) {
         SceneRenderer renderer = this.myLandscape.getYoStage().getRenderer();
         if(this.mySeasonLoadTask != null) {
            throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + this.mySeasonId);
         } else {
            this.mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
            this.myLoadingSeasonId = seasonId;
            this.mySeasonLoadTask.start();
         }
      }
   }

   private String resolveAssetsUrlForSeasonId(String seasonId) {
      String landscapeAssetsDir = this.getLandscape().assetsDir;
      // The book's own assetsDir wins over the landscape's; dir "land/a" and season "winter" give
      // "assets:land/a/winter".
      return "assets:" + (this.assetsDir != null?this.assetsDir:landscapeAssetsDir) + "/" + seasonId;
   }

   /**
    * Both task kinds get the same start and finish listeners, so every load ends in
    * onSeasonLoadFinish.
    */
   private SpriteTreeLoadTask createSeasonLoadTask(SceneRenderer renderer, String seasonId) {
      SpriteTreeLoadTask task;
      if(this.fileResidence == RESIDENCE_SERVER) {
         task = this.createServerLoadTask(renderer, seasonId);
      } else {
         if(this.fileResidence != RESIDENCE_ASSETS) {
            throw new IllegalStateException("Unexpected fileResidence=" + this.fileResidence);
         }

         task = this.createAssetsLoadTask(renderer, seasonId);
      }

      task.onStartSignal.add(this.onSeasonLoadStart);
      task.onFinishCallback = this.onSeasonLoadFinish;
      return task;
   }

   /**
    * The download task receives the season id, version index, a local file under appdata and the
    * remote url; its first start is reported once to the landscape as a content load.
    */
   private SpriteTreeLoadTask createServerLoadTask(SceneRenderer renderer, String seasonId) {
      String url = "http://appdata.landscapes.example/landscape/" + this.serverPath;
      File file = AppdataServer.resolveFile("appdata/landscape/" + this.serverPath);
      final SpriteTreeDownloadTask downloadTask = new SpriteTreeDownloadTask(seasonId, this.fileVersionIndex, renderer, file, url);
      downloadTask.onStartSignal.addOnce(new EventListener() {
         public void onEvent(Event e) {
            Logger.log("downloadTask.onStartSignal(), myPath=" + myPath);
            getLandscape().contentLoadTaskStart(downloadTask);
         }
      });
      return downloadTask;
   }

   private SpriteTreeLoadTask createAssetsLoadTask(SceneRenderer renderer, String seasonId) {
      String url = this.resolveAssetsUrlForSeasonId(seasonId);
      if(url == null) {
         throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
      } else {
         // an "assets:" url is loaded from the bundled assets without its prefix
         boolean isAsset = false;
         if(url != null && url.startsWith("assets:")) {
            isAsset = true;
            // 7 is the length of "assets:"; resolveAssetsUrlForSeasonId always adds that prefix,
            // so isAsset is always true here.
            url = url.substring(7);
         }

         return new SpriteTreeDiskLoadTask(renderer, url, isAsset);
      }
   }

   /**
    * With animation disabled by the host, the stub is removed and alpha jumps to 1. Otherwise
    * alpha starts at 0 and a 16 ms timer raises it; an existing timer is only logged before being
    * replaced.
    */
   public void fadeInSeason() {
      if(this.myLandscape.getHost() != null && this.myLandscape.getHost().getStageModel().isAnimationDisabled()) {
         if(this.myLandscapeStub != null) {
            this.detachLandscapeStub();
         }

         this.mySeasonAlpha = 1.0F;
         this.reflectSeasonAlpha();
      } else {
         this.mySeasonAlpha = 0.0F;
         this.reflectSeasonAlpha();
         if(this.mySeasonFadeInTimer != null) {
            Logger.logWarning("mySeasonFadeInTimer != null");
         }

         this.mySeasonFadeInTimer = new DelayTimer(16L);
         this.mySeasonFadeInTimer.onTick.add(this.onFadeTick);
         this.mySeasonFadeInTimer.start();
      }
   }

   /**
    * Requires the content container to be set, as attachSeason does before any fade.
    */
   private void reflectSeasonAlpha() {
      this.myContentContainer.setAlpha(this.mySeasonAlpha);
   }

   /**
    * Switches to server loading with a path derived from the landscape's id; only loads created
    * after this call use it.
    */
   public void setServerResidenceForNativeLandscape(Landscape landscape, int fileVersionIndex) {
      this.fileResidence = RESIDENCE_SERVER;
      this.serverPath = AppdataServer.resolveNativeLandscapePath(landscape.info.getId());
      this.fileVersionIndex = fileVersionIndex;
   }
}
