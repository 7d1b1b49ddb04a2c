/*
 * Maps each named step to a factory for the matching Phase object, so a caller holding a Phases
 * constant can call getPhase and get a runnable step without naming its concrete class. Each
 * constant has its own body, which acts as an anonymous subclass of the enum and overrides the
 * single abstract method with one constructor call. Every call builds a new object, so no Phase
 * instance is shared between calls or between callers. The enum has no fields and no shared state.
 * What ties it to the rest of the program is the constant's name, its place in the declaration
 * order, and the class it builds.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.phases.ActiveClean;
import com.cisco.ngfw.cd.phases.ActiveFinalize;
import com.cisco.ngfw.cd.phases.ActiveInit;
import com.cisco.ngfw.cd.phases.ActiveLinaFileCopy;
import com.cisco.ngfw.cd.phases.ActiveLinaFileCopyLinaOnly;
import com.cisco.ngfw.cd.phases.ActiveSspApply;
import com.cisco.ngfw.cd.phases.AnyConnectOptimization;
import com.cisco.ngfw.cd.phases.AppConfigPrepare;
import com.cisco.ngfw.cd.phases.AppConfigSignal;
import com.cisco.ngfw.cd.phases.BecomeHaAppConfigPrepare;
import com.cisco.ngfw.cd.phases.BecomeHaAppConfigSignal;
import com.cisco.ngfw.cd.phases.BecomeHaLinaApply;
import com.cisco.ngfw.cd.phases.BecomeHaLinaFileCopy;
import com.cisco.ngfw.cd.phases.BecomeHaSspApply;
import com.cisco.ngfw.cd.phases.BreakAppConfigPrepare;
import com.cisco.ngfw.cd.phases.BreakAppConfigSignal;
import com.cisco.ngfw.cd.phases.BreakLinaApply;
import com.cisco.ngfw.cd.phases.BreakLinaCommit;
import com.cisco.ngfw.cd.phases.BreakLinaFileCommit;
import com.cisco.ngfw.cd.phases.BreakLinaFileCopy;
import com.cisco.ngfw.cd.phases.BreakNotifyLinaApply;
import com.cisco.ngfw.cd.phases.BreakNotifyRemoteConfig;
import com.cisco.ngfw.cd.phases.BreakStartRemoteConfigApply;
import com.cisco.ngfw.cd.phases.BreakWaitRemoteConfigApply;
import com.cisco.ngfw.cd.phases.Clean;
import com.cisco.ngfw.cd.phases.ClusterLinaCommit;
import com.cisco.ngfw.cd.phases.DisableInterfaceMonitoring;
import com.cisco.ngfw.cd.phases.DownloadPackage;
import com.cisco.ngfw.cd.phases.DownloadPackageForCluster;
import com.cisco.ngfw.cd.phases.DownloadPackageForHA;
import com.cisco.ngfw.cd.phases.EndConfigSeq;
import com.cisco.ngfw.cd.phases.Finalize;
import com.cisco.ngfw.cd.phases.FinalizeHABootStrap;
import com.cisco.ngfw.cd.phases.ForceAppConfigPrepare;
import com.cisco.ngfw.cd.phases.ForceAppConfigSignal;
import com.cisco.ngfw.cd.phases.ForceLinaApply;
import com.cisco.ngfw.cd.phases.ForceLinaFileCopy;
import com.cisco.ngfw.cd.phases.GenerateSspConfig;
import com.cisco.ngfw.cd.phases.HAInit;
import com.cisco.ngfw.cd.phases.Init;
import com.cisco.ngfw.cd.phases.LinaApply;
import com.cisco.ngfw.cd.phases.LinaApplyManualRollback;
import com.cisco.ngfw.cd.phases.LinaCommit;
import com.cisco.ngfw.cd.phases.LinaFileCommit;
import com.cisco.ngfw.cd.phases.LinaFileCopy;
import com.cisco.ngfw.cd.phases.ManualRollbackClean;
import com.cisco.ngfw.cd.phases.MasterAppConfigPrepare;
import com.cisco.ngfw.cd.phases.MasterAppConfigSignal;
import com.cisco.ngfw.cd.phases.MasterClean;
import com.cisco.ngfw.cd.phases.MasterFinalize;
import com.cisco.ngfw.cd.phases.MasterInit;
import com.cisco.ngfw.cd.phases.MasterLinaApply;
import com.cisco.ngfw.cd.phases.MasterLinaCommit;
import com.cisco.ngfw.cd.phases.MasterLinaFileCommit;
import com.cisco.ngfw.cd.phases.MasterLinaFileCopy;
import com.cisco.ngfw.cd.phases.MasterLinaFileCopyLinaOnly;
import com.cisco.ngfw.cd.phases.MasterNotifyLinaApply;
import com.cisco.ngfw.cd.phases.MasterNotifyLinaApplyLinaOnly;
import com.cisco.ngfw.cd.phases.MasterSendAppSyncDoneMsg;
import com.cisco.ngfw.cd.phases.MasterStartRemoteConfigApply;
import com.cisco.ngfw.cd.phases.MasterWaitAppConfigRollbackResponse;
import com.cisco.ngfw.cd.phases.MasterWaitRemoteConfigApply;
import com.cisco.ngfw.cd.phases.NotifyLinaApply;
import com.cisco.ngfw.cd.phases.NotifyLinaApplyLinaOnly;
import com.cisco.ngfw.cd.phases.NotifyRemoteConfigApply;
import com.cisco.ngfw.cd.phases.NotifySlaveRollback;
import com.cisco.ngfw.cd.phases.NotifySspApplyDone;
import com.cisco.ngfw.cd.phases.OOBFileClean;
import com.cisco.ngfw.cd.phases.OnBoxValidators;
import com.cisco.ngfw.cd.phases.ReleaseClusterHold;
import com.cisco.ngfw.cd.phases.RemoteConfigDone;
import com.cisco.ngfw.cd.phases.RequestClusterHold;
import com.cisco.ngfw.cd.phases.SendAppSyncDoneMsg;
import com.cisco.ngfw.cd.phases.SlaveAppConfigPrepare;
import com.cisco.ngfw.cd.phases.SlaveAppConfigSignal;
import com.cisco.ngfw.cd.phases.SlaveClean;
import com.cisco.ngfw.cd.phases.SlaveFinalize;
import com.cisco.ngfw.cd.phases.SlaveLinaFileCommit;
import com.cisco.ngfw.cd.phases.SlaveLinaFileCommitLinaOnly;
import com.cisco.ngfw.cd.phases.SlaveLinaFileCopy;
import com.cisco.ngfw.cd.phases.SlaveLinaFileCopyLinaOnly;
import com.cisco.ngfw.cd.phases.SlaveNotifyRemoteConfig;
import com.cisco.ngfw.cd.phases.SlaveWaitForLinaApply;
import com.cisco.ngfw.cd.phases.SspApply;
import com.cisco.ngfw.cd.phases.SspApplyManualRollback;
import com.cisco.ngfw.cd.phases.StandbyAppConfigPrepare;
import com.cisco.ngfw.cd.phases.StandbyAppConfigSignal;
import com.cisco.ngfw.cd.phases.StandbyBreak;
import com.cisco.ngfw.cd.phases.StandbyClean;
import com.cisco.ngfw.cd.phases.StandbyFinalize;
import com.cisco.ngfw.cd.phases.StandbyLinaFileCommitLinaOnly;
import com.cisco.ngfw.cd.phases.StandbyLinaFileCopy;
import com.cisco.ngfw.cd.phases.StandbyLinaFileCopyLinaOnly;
import com.cisco.ngfw.cd.phases.StandbyNodeJoinSspApply;
import com.cisco.ngfw.cd.phases.StandbySspApply;
import com.cisco.ngfw.cd.phases.StartRemoteConfigApply;
import com.cisco.ngfw.cd.phases.StartRemoteSSPConfigApply;
import com.cisco.ngfw.cd.phases.ValidateManualRollbackBundle;
import com.cisco.ngfw.cd.phases.WaitForLinaApply;
import com.cisco.ngfw.cd.phases.WaitForRemoteSspConfigApply;
import com.cisco.ngfw.cd.phases.WaitRemoteConfigApply;
import com.cisco.ngfw.cd.phases.rollback.AppConfigSignalRollback;
import com.cisco.ngfw.cd.phases.rollback.HaStateRollback;
import com.cisco.ngfw.cd.phases.rollback.LinaFileCopyRestore;
import com.cisco.ngfw.cd.phases.rollback.LinaRollback;
import com.cisco.ngfw.cd.phases.rollback.NotifyLinaRollback;
import com.cisco.ngfw.cd.phases.rollback.SspRollback;

/**
 * values() and ordinal() follow the order in which the constants are declared. Inserting a
 * constant in the middle shifts the ordinal of every constant after it, while adding one just
 * before the closing semicolon leaves the existing ordinals unchanged. name() and Enum.valueOf use
 * the exact constant spelling, including case and underscores, so renaming a constant changes the
 * strings that resolve to it.
 */
public enum Phases {

    /**
     * As the first constant, this one has ordinal 0. A worked lookup:
     * Phases.valueOf("APPCONFIGPREPARE").getPhase() resolves this constant and returns a newly
     * built AppConfigPrepare, typed as Phase.
     */
    APPCONFIGPREPARE {
        @Override
        public Phase getPhase() {
            // A new object is built on every call, so calling getPhase twice gives two distinct
            // objects. State set on one is not seen through the other, and a caller that needs the
            // same step object later must keep its own reference.
            return new AppConfigPrepare();
        }
    },
    /**
     * The Break and Force variants are separate constants that build separate classes. Nothing in
     * this enum picks between the plain, Break and Force forms; that choice belongs to whoever
     * holds the constant.
     */
    BREAKAPPCONFIGPREPARE {
        @Override
        public Phase getPhase() {
            return new BreakAppConfigPrepare();
        }
    },
    /**
     * Counting from APPCONFIGPREPARE at 0 and BREAKAPPCONFIGPREPARE at 1, this constant's ordinal
     * is 2, and it moves if anything is inserted above it.
     */
    FORCEAPPCONFIGPREPARE {
        @Override
        public Phase getPhase() {
            return new ForceAppConfigPrepare();
        }
    },
    APPCONFIGSIGNAL {
        @Override
        public Phase getPhase() {
            return new AppConfigSignal();
        }
    },
    BREAKAPPCONFIGSIGNAL {
        @Override
        public Phase getPhase() {
            return new BreakAppConfigSignal();
        }
    },
    FORCEAPPCONFIGSIGNAL {
        @Override
        public Phase getPhase() {
            return new ForceAppConfigSignal();
        }
    },
    /**
     * CLEAN is one of several clean-up constants (also STANDBY_CLEAN, ACTIVECLEAN, MASTERCLEAN,
     * SLAVECLEAN, MANUAL_ROLLBACK_CLEAN, OOB_FILE_CLEAN), and each builds a different class.
     * Calling this one gives only a Clean object.
     */
    CLEAN {
        @Override
        public Phase getPhase() {
            return new Clean();
        }
    },
    /**
     * There are three download constants: this one, DOWNLOADPACKAGEFORHA below, and
     * DOWNLOADPACKAGEFORCLUSTER further down. Each maps to its own class, so changing one does not
     * affect the others.
     */
    DOWNLOADPACKAGE {
        @Override
        public Phase getPhase() {
            return new DownloadPackage();
        }
    },
    DOWNLOADPACKAGEFORHA {
        @Override
        public Phase getPhase() {
            return new DownloadPackageForHA();
        }
    },
    FINALIZE {
        @Override
        public Phase getPhase() {
            return new Finalize();
        }
    },
    /**
     * LINAAPPLY builds LinaApply only. The Force, Break, BecomeHa, Master and ManualRollback apply
     * steps each have their own constant and class.
     */
    LINAAPPLY {
        @Override
        public Phase getPhase() {
            return new LinaApply();
        }
    },
    FORCELINAFILECOPY {
        @Override
        public Phase getPhase() {
            return new ForceLinaFileCopy();
        }
    },
    FORCELINAAPPLY {
        @Override
        public Phase getPhase() {
            return new ForceLinaApply();
        }
    },
    LINACOMMIT {
        @Override
        public Phase getPhase() {
            return new LinaCommit();
        }
    },
    /**
     * CLUSTERLINACOMMIT and MASTERLINACOMMIT are separate constants that build different classes,
     * even though both names refer to a commit.
     */
    CLUSTERLINACOMMIT {
        @Override
        public Phase getPhase() {
            return new ClusterLinaCommit();
        }
    },
    BREAKLINACOMMIT {
        @Override
        public Phase getPhase() {
            return new BreakLinaCommit();
        }
    },
    BREAKLINAFILECOPY {
        @Override
        public Phase getPhase() {
            return new BreakLinaFileCopy();
        }
    },
    NOTIFYLINAAPPLY {
        @Override
        public Phase getPhase() {
            return new NotifyLinaApply();
        }
    },
    /**
     * The LinaOnly constants pair with a same-named constant without that suffix, for example
     * NOTIFYLINAAPPLY here. Each pair builds two different classes.
     */
    NOTIFYLINAAPPLYLINAONLY {
        @Override
        public Phase getPhase() {
            return new NotifyLinaApplyLinaOnly();
        }
    },
    BREAKNOTIFYLINAAPPLY {
        @Override
        public Phase getPhase() {
            return new BreakNotifyLinaApply();
        }
    },
    /**
     * The constant name drops the word Apply that ends the class name NotifyRemoteConfigApply. A
     * search by class name will not match this constant's string, and valueOf needs the shorter
     * spelling.
     */
    NOTIFYREMOTECONFIG {
        @Override
        public Phase getPhase() {
            return new NotifyRemoteConfigApply();
        }

    },
    /**
     * As with the constant above, the constant name leaves off the Apply that ends the class name
     * StartRemoteConfigApply.
     */
    STARTREMOTECONFIG {
        @Override
        public Phase getPhase() {
            return new StartRemoteConfigApply();
        }
    },
    BREAKSTARTREMOTECONFIGAPPLY {
        @Override
        public Phase getPhase() {
            return new BreakStartRemoteConfigApply();
        }
    },
    /**
     * This name mixes run-together words with one underscore, and it builds
     * StartRemoteSSPConfigApply. valueOf only matches the exact spelling STARTREMOTE_SSPAPPLY, not
     * STARTREMOTESSPAPPLY or any other variant.
     */
    STARTREMOTE_SSPAPPLY {
        @Override
        public Phase getPhase() {
            return new StartRemoteSSPConfigApply();
        }
    },
    /**
     * ACTIVE_SSPAPPLY, STANDBY_SSPAPPLY, SSPAPPLY, BEHASSPAPPLY, STANDBYNODEJOINSSPAPPLY and
     * SSP_APPLY_MANUAL_ROLLBACK each build a different class. Underscore use among these names is
     * not uniform.
     */
    ACTIVE_SSPAPPLY {
        @Override
        public Phase getPhase() {
            return new ActiveSspApply();
        }
    },
    STANDBY_SSPAPPLY {
        @Override
        public Phase getPhase() {
            return new StandbySspApply();
        }
    },
    NOTIFY_SSPAPPLY_DONE {
        @Override
        public Phase getPhase() {
            return new NotifySspApplyDone();
        }
    },
    WAITREMOTECONFIGAPPLY {
        @Override
        public Phase getPhase() {
            return new WaitRemoteConfigApply();
        }
    },
    BREAKWAITREMOTECONFIGAPPLY {
        @Override
        public Phase getPhase() {
            return new BreakWaitRemoteConfigApply();
        }
    },
    WAITFORLINAAPPLY {
        @Override
        public Phase getPhase() {
            return new WaitForLinaApply();
        }
    },
    /**
     * This constant is spelled fully with underscores but builds WaitForRemoteSspConfigApply,
     * whose class name includes Config while the constant name does not.
     */
    WAIT_FOR_REMOTE_SSP_APPLY {

        @Override
        public Phase getPhase() {
            return new WaitForRemoteSspConfigApply();
        }
    },
    REQUESTCLUSTERHOLD {
        @Override
        public Phase getPhase() {
            return new RequestClusterHold();
        }
    },
    RELEASECLUSTERHOLD {
        @Override
        public Phase getPhase() {
            return new ReleaseClusterHold();
        }
    },
    /**
     * This constant, APPCONFIG_SIGNAL_ROLLBACK, LINA_ROLLBACK, HASTATE_ROLLBACK,
     * NOTIFY_LINA_ROLLBACK and SSP_ROLLBACK build classes imported from the phases.rollback
     * subpackage. All the other constants build classes from phases.
     */
    LINA_FILE_COPY_RESTORE {
        @Override
        public Phase getPhase() {
            return new LinaFileCopyRestore();
        }
    },
    APPCONFIG_SIGNAL_ROLLBACK {
        @Override
        public Phase getPhase() {
            return new AppConfigSignalRollback();
        }
    },
    LINA_ROLLBACK {
        @Override
        public Phase getPhase() {
            return new LinaRollback();
        }
    },
    SSPAPPLY {
        @Override
        public Phase getPhase() {
            return new SspApply();
        }
    },
    LINAFILECOPY {
        @Override
        public Phase getPhase() {
            return new LinaFileCopy();
        }
    },
    /**
     * The Active and Standby file-copy constants, each with its LinaOnly partner, are four
     * separate mappings to four distinct classes.
     */
    ACTIVELINAFILECOPY {
        @Override
        public Phase getPhase() {
            return new ActiveLinaFileCopy();
        }
    },
    ACTIVELINAFILECOPYLINAONLY {
        @Override
        public Phase getPhase() {
            return new ActiveLinaFileCopyLinaOnly();
        }
    },
    STANDBYLINAFILECOPY {
        @Override
        public Phase getPhase() {
            return new StandbyLinaFileCopy();
        }
    },
    STANDBYLINAFILECOPYLINAONLY {
        @Override
        public Phase getPhase() {
            return new StandbyLinaFileCopyLinaOnly();
        }
    },
    LINAFILECOMMIT {
        @Override
        public Phase getPhase() {
            return new LinaFileCommit();
        }
    },
    STANDBYLINAFILECOMMITLINAONLY {
        @Override
        public Phase getPhase() {
            return new StandbyLinaFileCommitLinaOnly();
        }
    },
    BREAKLINAFILECOMMIT {
        @Override
        public Phase getPhase() {
            return new BreakLinaFileCommit();
        }
    },
    /**
     * BECOMEHALINAAPPLY spells out BECOMEHA, while its sibling constants BEHAAPPPREPARE,
     * BEHAAPPSIGNAL, BEHASSPAPPLY and BEHALINAFILECOPY use the shorter BEHA. Both spellings are
     * needed when looking these up by name.
     */
    BECOMEHALINAAPPLY {
        @Override
        public Phase getPhase() {
            return new BecomeHaLinaApply();
        }
    },
    /**
     * BEHAAPPPREPARE builds BecomeHaAppConfigPrepare. The constant name shortens both BecomeHa and
     * AppConfig.
     */
    BEHAAPPPREPARE {
        @Override
        public Phase getPhase() {
            return new BecomeHaAppConfigPrepare();
        }
    },
    BEHAAPPSIGNAL {
        @Override
        public Phase getPhase() {
            return new BecomeHaAppConfigSignal();
        }
    },
    HASTATE_ROLLBACK {
        @Override
        public Phase getPhase() {
            return new HaStateRollback();
        }
    },
    NOTIFY_LINA_ROLLBACK {
        @Override
        public Phase getPhase() {
            return new NotifyLinaRollback();
        }
    },
    /**
     * HAINIT, INIT, ACTIVEINIT and MASTERINIT each build a different class, so the starting step
     * depends on which constant the caller chooses.
     */
    HAINIT {
        @Override
        public Phase getPhase() {
            return new HAInit();
        }
    },
    FINALIZE_HA_BOOTSTRAP {
        @Override
        public Phase getPhase() {
            return new FinalizeHABootStrap();
        }
    },
    INIT {

        @Override
        public Phase getPhase() {
            return new Init();
        }
    },
    STANDBYAPPCONFIGPREPARE {

        @Override
        public Phase getPhase() {
            return new StandbyAppConfigPrepare();
        }
    },
    STANDBYAPPCONFIGSIGNAL {

        @Override
        public Phase getPhase() {
            return new StandbyAppConfigSignal();
        }
    },
    STANDBYFINALIZE {

        @Override
        public Phase getPhase() {
            return new StandbyFinalize();
        }
    },
    REMOTECONFIGDONE {
        @Override
        public Phase getPhase() {
            return new RemoteConfigDone();
        }
    },
    /**
     * ENDCONFIGSEQ builds EndConfigSeq, and REMOTECONFIGDONE just above builds RemoteConfigDone.
     * These are two different classes despite the similar-sounding names.
     */
    ENDCONFIGSEQ {
        @Override
        public Phase getPhase() {
            return new EndConfigSeq();
        }
    },
    STANDBY_CLEAN {
        @Override
        public Phase getPhase() {
            return new StandbyClean();
        }
    },
    SSP_ROLLBACK {
        @Override
        public Phase getPhase() {
            return new SspRollback();
        }
    },
    ACTIVEINIT {
        @Override
        public Phase getPhase() {
            return new ActiveInit();
        }
    },
    GENERATESSPCONFIG {
        @Override
        public Phase getPhase() {
            return new GenerateSspConfig();
        }
    },
    STANDBYNODEJOINSSPAPPLY {
        @Override
        public Phase getPhase() {
            return new StandbyNodeJoinSspApply();
        }
    },
    SENDAPPSYNCDONEMSG {
        @Override
        public Phase getPhase() {
            return new SendAppSyncDoneMsg();
        }
    },
    ACTIVEFINALIZE {
        @Override
        public Phase getPhase() {
            return new ActiveFinalize();
        }
    },
    ACTIVECLEAN {
        @Override
        public Phase getPhase() {
            return new ActiveClean();
        }
    },
    BREAKLINAAPPLY {
        @Override
        public Phase getPhase() {
            return new BreakLinaApply();
        }
    },
    BREAKNOTIFYREMOTECONFIG {
        @Override
        public Phase getPhase() {
            return new BreakNotifyRemoteConfig();
        }
    },
    ONBOXVALIDATORS {
        @Override
        public Phase getPhase() {
            return new OnBoxValidators();
        }
    },
    STANDBYBREAK {
        @Override
        public Phase getPhase() {
            return new StandbyBreak();
        }
    },
    /**
     * Builds BecomeHaSspApply, using the short BEHA spelling described at BECOMEHALINAAPPLY.
     */
    BEHASSPAPPLY {
        @Override
        public Phase getPhase() {
            return new BecomeHaSspApply();
        }
    },
    BEHALINAFILECOPY {
        @Override
        public Phase getPhase() {
            return new BecomeHaLinaFileCopy();
        }
    },
    /**
     * Builds AnyConnectOptimization. This constant has no Master, Slave, Active or Standby
     * counterpart in this enum.
     */
    ANYCONNECTOPTIMIZATION {
        @Override
        public Phase getPhase() {
            return new AnyConnectOptimization();
        }
    },
    MASTERINIT {
        public Phase getPhase() {
            return new MasterInit();
        }
    },
    /**
     * MASTERSTARTREMOTECONFIG builds MasterStartRemoteConfigApply, dropping Apply from its name in
     * the same way as STARTREMOTECONFIG.
     */
    MASTERSTARTREMOTECONFIG {
        public Phase getPhase() {
            return new MasterStartRemoteConfigApply();
        }
    },
    MASTERAPPCONFIGPREPARE {
        public Phase getPhase() {
            return new MasterAppConfigPrepare();
        }
    },
    MASTERAPPCONFIGSIGNAL {
        public Phase getPhase() {
            return new MasterAppConfigSignal();
        }
    },
    MASTERLINAFILECOPY {
        public Phase getPhase() {
            return new MasterLinaFileCopy();
        }
    },
    MASTERWAITREMOTECONFIGAPPLY {
        public Phase getPhase() {
            return new MasterWaitRemoteConfigApply();
        }
    },
    MASTERLINAAPPLY {
        public Phase getPhase() {
            return new MasterLinaApply();
        }
    },
    /**
     * MASTERLINACOMMIT and MASTERLINAFILECOMMIT build different classes. LinaCommit and
     * LinaFileCommit are likewise kept apart for the non-master, Break and Slave forms.
     */
    MASTERLINACOMMIT {
        public Phase getPhase() {
            return new MasterLinaCommit();
        }
    },
    MASTERLINAFILECOMMIT {
        public Phase getPhase() {
            return new MasterLinaFileCommit();
        }
    },
    MASTERNOTIFYLINAAPPLY {
        public Phase getPhase() {
            return new MasterNotifyLinaApply();
        }
    },
    MASTERFINALIZE {
        public Phase getPhase() {
            return new MasterFinalize();
        }
    },
    MASTERCLEAN {
        public Phase getPhase() {
            return new MasterClean();
        }
    },
    /**
     * The Master LinaOnly pair sits next to the plain MASTERLINAFILECOPY and
     * MASTERNOTIFYLINAAPPLY, and each of the four builds its own class.
     */
    MASTERLINAFILECOPYLINAONLY {
        public Phase getPhase() {
            return new MasterLinaFileCopyLinaOnly();
        }
    },
    MASTERNOTIFYLINAAPPLYLINAONLY {
        public Phase getPhase() {
            return new MasterNotifyLinaApplyLinaOnly();
        }
    },
    /**
     * Although it sits among the Master and Slave constants, the name has neither prefix. It
     * builds DownloadPackageForCluster, which is distinct from DownloadPackage and
     * DownloadPackageForHA.
     */
    DOWNLOADPACKAGEFORCLUSTER {
        public Phase getPhase() {
            return new DownloadPackageForCluster();
        }
    },
    /**
     * The Slave constants mirror some Master constants but not all of them. For example, there is
     * no Slave constant for LINAAPPLY or LINACOMMIT, and SLAVEWAITFORLINAAPPLY stands in the same
     * spot as Master's wait step.
     */
    SLAVEAPPCONFIGPREPARE {
        public Phase getPhase() {
            return new SlaveAppConfigPrepare();
        }
    },
    SLAVEAPPCONFIGSIGNAL {
        public Phase getPhase() {
            return new SlaveAppConfigSignal();
        }
    },
    SLAVELINAFILECOPY {
        public Phase getPhase() {
            return new SlaveLinaFileCopy();
        }
    },
    SLAVENOTIFYREMOTECONFIG {
        public Phase getPhase() {
            return new SlaveNotifyRemoteConfig();
        }
    },
    SLAVELINAFILECOMMIT {
        public Phase getPhase() {
            return new SlaveLinaFileCommit();
        }
    },
    SLAVEFINALIZE {
        public Phase getPhase() {
            return new SlaveFinalize();
        }
    },
    SLAVECLEAN {
        public Phase getPhase() {
            return new SlaveClean();
        }
    },
    SLAVELINAFILECOPYLINAONLY {
        @Override
        public Phase getPhase() {
            return new SlaveLinaFileCopyLinaOnly();
        }
    },
    SLAVELINAFILECOMMITLINAONLY {
        @Override
        public Phase getPhase() {
            return new SlaveLinaFileCommitLinaOnly();
        }
    },
    SLAVEWAITFORLINAAPPLY {
        @Override
        public Phase getPhase() {
            return new SlaveWaitForLinaApply();
        }
    },
    /**
     * The four manual-rollback constants starting here build classes from the phases package, not
     * from phases.rollback. A rollback-related name does not tell you which package its class
     * comes from.
     */
    VALIDATE_MANUAL_ROLLBACK_BUNDLE {
        @Override
        public Phase getPhase() {
            return new ValidateManualRollbackBundle();
        }
    },
    SSP_APPLY_MANUAL_ROLLBACK {
        @Override
        public Phase getPhase() {
            return new SspApplyManualRollback();
        }
    },
    LINA_APPLY_MANUAL_ROLLBACK {
        @Override
        public Phase getPhase() {
            return new LinaApplyManualRollback();
        }
    },
    MANUAL_ROLLBACK_CLEAN {
        @Override
        public Phase getPhase() {
            return new ManualRollbackClean();
        }
    },
    /**
     * MASTERWAITAPPCONFIGROLLBACKRESPONSE and NOTIFYSLAVEROLLBACK build their classes from phases,
     * even though their names mention rollback.
     */
    MASTERWAITAPPCONFIGROLLBACKRESPONSE {
        @Override
        public Phase getPhase() {
            return new MasterWaitAppConfigRollbackResponse();
        }
    },
    NOTIFYSLAVEROLLBACK {
        @Override
        public Phase getPhase() {
            return new NotifySlaveRollback();
        }
    },
    /**
     * MASTERSENDAPPSYNCDONEMSG builds MasterSendAppSyncDoneMsg, which is separate from
     * SendAppSyncDoneMsg built by SENDAPPSYNCDONEMSG.
     */
    MASTERSENDAPPSYNCDONEMSG {
        @Override
        public Phase getPhase() {
            return new MasterSendAppSyncDoneMsg();
        }
    },
    DISABLEINTERFACEMONITORING {
        @Override
        public Phase getPhase() {
            return new DisableInterfaceMonitoring();
        }
    },
    /**
     * As the last constant, this one ends with the semicolon that closes the constant list before
     * the member declarations. When adding a constant after it, put a comma here and move the
     * semicolon to the new last entry.
     */
    OOB_FILE_CLEAN {
        @Override
        public Phase getPhase() {
            return new OOBFileClean();
        }
    };

    /**
     * Because this method is abstract, every constant must supply a body that implements it, and a
     * constant added without one will not compile. Each shown body returns a newly constructed
     * object, so it never returns null, and the Phase return type hides the concrete class from
     * callers.
     */
    public abstract Phase getPhase();
}
