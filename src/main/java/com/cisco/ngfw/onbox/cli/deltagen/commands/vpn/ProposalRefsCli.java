package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects (or deletes or edits) linkages between VPN S2S profiles and IKE proposals.
 */
@Component
public class ProposalRefsCli
{
    /**
     * Cache key for the map of deployed proposals, keyed by proposal UUID; it is shared between
     * the inspect calls and generateIkeProposalCommands.
     */
    public static final String IKE_PROPOSALS_DEPLOYED = "ikeProposalsDeployed";
    public static final String IKE_PROPOSALS_DEPLOYING = "ikeProposalsDeploying";
    /**
     * Cache key for the running count of deploying proposals. A missing entry means no proposal
     * was visited, and then no strong-encryption line is emitted.
     */
    public static final String IKE_PROPOSAL_COUNT = "ikeProposalCount";

    private static final String STRONG_ENCRYPT_DISABLE = "strong-encryption-disable";

    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;

    /**
     * @return true if the device needs to be forced to be crypto-compliant.
     */
    public boolean getCryptoCompliantFlag()
    {
        // A missing status counts as not export-controlled, so the non-compliant branch is taken.
        SmartAgentStatus agentStatus = smartAgentStatusRepository.getStatus();
        if (agentStatus == null)
            return false;
        return isTrue(agentStatus.getExportControl());
    }

    /**
     * Treats a null Boolean as false, which avoids an unboxing NullPointerException on unset model
     * fields.
     */
    private static boolean isTrue(Boolean val)
    {
        return (val != null) && val;
    }


    /**
     * Counts the deploying IKE proposals, which can be either IkeV1 or Ikev2.
     *
     * <p>The proposals themselves are collected later through the S2S profiles referencing
     * them. The count is used to decide whether the strong-encryption line is generated.</p>
     *
     * @param deployingProposal  the deploying proposal
     * @param deployedProposal   the corresponding deployed IkeProposal in the current NGFW VM
     * @param deployingAction    indicator of action on the deploying object (CREATE/DELETE/EDIT)
     * @param deltaCliRuntime    all bag-of-data for the entire deployment
     * @see #inspectDeployingS2SConnectProfile(SToSConnectionProfile,
     *     SToSConnectionProfile, ActionType, DeltaCliRuntime)
     */
    public void inspectDeployingProposal(IkeProposalBase deployingProposal,
                                         IkeProposalBase deployedProposal,
                                         ActionType deployingAction,
                                         DeltaCliRuntime deltaCliRuntime)
    {
        // Retrieve object-count from previous visits
        Integer count = deltaCliRuntime.getOrPutCachedData(
                ProposalRefsCli.IKE_PROPOSAL_COUNT, new Integer(0));
        // update IKE proposal count
        count = new Integer(count.intValue() + 1);
        // put back to the space
        deltaCliRuntime.putCachedData(ProposalRefsCli.IKE_PROPOSAL_COUNT, count);
    }

    /**
     * Collects all the distinct deployed and deploying proposals (IkeV1 and Ikev2) being
     * referenced by S2S profiles for generating the corresponding CLI commands.
     *
     * @param deployingProfile  the deploying version of the profile
     * @param deployedProfile   the corresponding deployed version of the profile in NGFW
     * @param deployingAction   the indicator of the deploying action on the incoming profile
     * @param deltaCliRuntime   all the bag-of-data for the entire deployment
     * @see #inspectDeployingProposal(IkeProposalBase,
     *     IkeProposalBase, ActionType, DeltaCliRuntime)
     * @see #generateIkeProposalCommands(DeltaCliRuntime)
     */
    public void inspectDeployingS2SConnectProfile(SToSConnectionProfile deployingProfile,
                                                  SToSConnectionProfile deployedProfile,
                                                  ActionType deployingAction,
                                                  DeltaCliRuntime deltaCliRuntime)
    {
        // Retrieve deployed/deploying Ike-proposal maps from the previous visits
        Map<String, IkeProposalBase> proposalsDeployed = deltaCliRuntime
                .getOrPutCachedData(ProposalRefsCli.IKE_PROPOSALS_DEPLOYED,
                        new HashMap<>());

        // Both maps are keyed by UUID, so a proposal shared by several profiles is stored once; a
        // later put for the same UUID replaces the earlier entry.
        Map<String, IkeProposalBase> proposalsDeploying = deltaCliRuntime
                .getOrPutCachedData(ProposalRefsCli.IKE_PROPOSALS_DEPLOYING,
                        new HashMap<>());


        // collect all the deployed proposals, newly added or deleted/edited
        if (deployedProfile == null && deployingProfile.getObjectState() == ObjectState.DEPLOYED)
            deployedProfile = deployingProfile;

        // The deployed side is collected whatever the action, so DEL and EDIT profiles still
        // contribute their old proposals for later removal or comparison.
        if (deployedProfile != null)
        {
            // Proposals are only collected while their IKE version is enabled; a disabled
            // version's list is ignored, so its proposals count as unreferenced.
            if (isTrue(deployedProfile.getIkev1Enabled()) && deployedProfile.getIkev1Proposals() != null)
            {
                for (IkevOneProposal p : deployedProfile.getIkev1Proposals())
                {
                    // Resolves the reference to the full deployed entity (false). The later CLI
                    // generators need the complete object, not the reference stub.
                    p = deltaCliRuntime.resolveReferencedEntity(p, false);

                    proposalsDeployed.put(p.getUuid(), p);
                }
            }

            if (isTrue(deployedProfile.getIkev2Enabled()) && deployedProfile.getIkev2Proposals() != null)
            {
                for (IkevTwoProposal p : deployedProfile.getIkev2Proposals())
                {
                    p = deltaCliRuntime.resolveReferencedEntity(p, false);

                    proposalsDeployed.put(p.getUuid(), p);
                }
            }
        }


        // collect all referenced deploying proposals (newly added or edited ones)
        if (deployingProfile != null && deployingAction != ActionType.DEL)
        {
            // Same IKE version gating as the deployed side, but resolved to the deploying entity
            // (true).
            if (isTrue(deployingProfile.getIkev1Enabled()) && deployingProfile.getIkev1Proposals() != null)
            {
                for (IkevOneProposal p : deployingProfile.getIkev1Proposals())
                {
                    p = deltaCliRuntime.resolveReferencedEntity(p, true);

                    proposalsDeploying.put(p.getUuid(), p);
                }
            }

            if (isTrue(deployingProfile.getIkev2Enabled()) && deployingProfile.getIkev2Proposals() != null)
            {
                for (IkevTwoProposal p : deployingProfile.getIkev2Proposals())
                {
                    p = deltaCliRuntime.resolveReferencedEntity(p, true);

                    proposalsDeploying.put(p.getUuid(), p);
                }
            }
        }
    }

    /**
     * Generates delta-CLI of the ike proposals at the end of the deployment.
     *
     * <p>Note that this method should be invoked after all configs are processed.
     * For new proposals, delta-CLI commands are generated to add new proposals.
     * For not-referenced proposals, generates delta-CLI to delete them.</p>
     *
     */
    public void generateIkeProposalCommands(DeltaCliRuntime deltaCliRuntime)
    {
        // Reads the same cached maps that the inspect calls filled. If no profile was visited,
        // both are empty and only the strong-encryption check runs.
        Map<String, IkeProposalBase> proposalsDeployed = deltaCliRuntime
                .getOrPutCachedData(ProposalRefsCli.IKE_PROPOSALS_DEPLOYED,
                        new HashMap<>());
        Map<String, IkeProposalBase> proposalsDeploying = deltaCliRuntime
                .getOrPutCachedData(ProposalRefsCli.IKE_PROPOSALS_DEPLOYING,
                        new HashMap<>());

        // if it is full-CLI, treat all deployed proposals as 'negated' and all deploying
        // proposals are newly created
        if (!deltaCliRuntime.isDeltaCli())
            proposalsDeployed = new HashMap<>(0); // effectively empty existing proposals

        // Check to see if there are any proposals that were deployed but are no longer referenced
        Set<String> commonProposalUuids = new HashSet<>(proposalsDeploying.size());
        // Deployed proposals missing from the deploying set are removed. Shared ones are only
        // recorded here and edited after the creates.
        for (String uuid : proposalsDeployed.keySet())
        {
            if (proposalsDeploying.containsKey(uuid))
            {
                commonProposalUuids.add(uuid);
                continue;
            }

            // Removal runs before creation, so "no" lines come ahead of new definitions in the CLI
            // list.
            removeDeployedProposal(proposalsDeployed.get(uuid), deltaCliRuntime);
        }

        // Find the new proposals we need to configure on the device
        for (String uuid : proposalsDeploying.keySet())
        {
            // In full-CLI mode proposalsDeployed is empty, so every deploying proposal is created
            // from scratch.
            if (proposalsDeployed.containsKey(uuid))
                continue;

            createDeployingProposal(proposalsDeploying.get(uuid), deltaCliRuntime);
        }

        // Modify the modified but still referenced proposals
        for (String uuid : commonProposalUuids)
        {
            IkeProposalBase proposalDeploying = proposalsDeploying.get(uuid);
            IkeProposalBase proposalDeployed  = proposalsDeployed.get(uuid);

            editDeployedProposal(proposalDeploying, proposalDeployed, deltaCliRuntime);
        }

        // Called after all proposal lines have been added. It depends on IKE_PROPOSAL_COUNT, which
        // only inspectDeployingProposal sets.
        generateStrongEncryptLine(deltaCliRuntime);
    }

    private void removeDeployedProposal(IkeProposalBase proposalDeployed,
                                        DeltaCliRuntime deltaCliRuntime)
    {
        // For a delete, the deployed object is passed as both deploying and deployed. This keeps
        // the generator's type dispatch working, since it inspects the first argument.
        generateLinaCli(proposalDeployed, proposalDeployed, ActionType.DEL,
                deltaCliRuntime);
    }

    private void createDeployingProposal(IkeProposalBase proposalDeploying,
                                         DeltaCliRuntime deltaCliRuntime)
    {
        generateLinaCli(proposalDeploying, null, ActionType.CREATE,
                deltaCliRuntime);
    }

    private void editDeployedProposal(IkeProposalBase proposalDeploying,
                                      IkeProposalBase proposalDeployed,
                                      DeltaCliRuntime deltaCliRuntime)
    {
        // Only proposals in the DEPLOYING state have pending changes. A still-referenced proposal
        // that is unchanged produces no lines.
        if (proposalDeploying.getObjectState() == ObjectState.DEPLOYING)
        {
            generateLinaCli(proposalDeploying, proposalDeployed, ActionType.EDIT,
                    deltaCliRuntime);
        }
    }

    /**
     * Generates related delta-CLI commands on the specified object-pair.
     *
     * @param proposalDeploying  the deploying object
     * @param proposalDeployed   the corresponding deployed object in the current system
     * @param deployingAction  the indicator of the deploying action, created
     *     on the path of the deployment cycle, not the indicator of the object
     *     state
     * @param deltaCliRuntime  all the bag-of-data for the entire deployment
     */
    private void generateLinaCli(IkeProposalBase proposalDeploying,
                                 IkeProposalBase proposalDeployed,
                                 ActionType deployingAction,
                                 DeltaCliRuntime deltaCliRuntime)
    {
        // delegate to proposal objects
        if (proposalDeploying instanceof IkevOneProposal)
        {
            IkevOneProposalCliGenerator cli = new IkevOneProposalCliGenerator(
                    (IkevOneProposal) proposalDeploying,
                    (IkevOneProposal) proposalDeployed,
                    deployingAction);
            cli.generateDeltaCliLines(deltaCliRuntime);
        }
        else if (proposalDeploying instanceof IkevTwoProposal)
        {
            IkevTwoProposalCliGenerator cli = new IkevTwoProposalCliGenerator(
                    (IkevTwoProposal) proposalDeploying,
                    (IkevTwoProposal) proposalDeployed,
                    deployingAction);
            cli.generateDeltaCliLines(deltaCliRuntime);
        }
        else
        {
            // Only the IKEv1 and IKEv2 subtypes are handled; any other IkeProposalBase aborts
            // generation.
            throw new IllegalStateException(
                    "Unknown Ike-proposal type: " + proposalDeploying.getClass().getName());
        }
    }


    /**
     * Generates the lina 'strong-encryption-disable' line when IKE proposals are present.
     *
     * <p>If the device is flagged as export-control compliant, the delta-Cli
     * 'no strong-encryption-disable' is generated. Otherwise the command is
     * 'strong-encryption-disable'.</p>
     *
     * @param deltaCliRuntime  it contains data of current deployment
     */
    private void generateStrongEncryptLine(DeltaCliRuntime deltaCliRuntime)
    {
        // Retrieve object-count from previous visits
        Integer count = (Integer) deltaCliRuntime.getCachedData(
                ProposalRefsCli.IKE_PROPOSAL_COUNT);
        // it is OK if no IKE proposal is present
        if (count == null)
            return;

        // check if the device needs to be forced crypto-compliant
        boolean cryptoCompliant = this.getCryptoCompliantFlag();

        // add a corresponding delta CLI line
        if (cryptoCompliant)
        {
            // The compliant case is typed OTHER_COMMAND_TOP and the other case OTHER_COMMAND, so
            // the two lines may be placed differently in the output.
            CliLine line = new CliLine(0, "no " + STRONG_ENCRYPT_DISABLE,
                    CliLine.CommandType.OTHER_COMMAND_TOP);
            deltaCliRuntime.getCliLines().add(line);
        }
        else
        {
            CliLine line = new CliLine(0, STRONG_ENCRYPT_DISABLE,
                    CliLine.CommandType.OTHER_COMMAND);
            deltaCliRuntime.getCliLines().add(line);
        }
    }
}
