/*
 * Plain mutable holder for one bot's build job, with no logic of its own; every field is public
 * and starts null or zero until set.
 */
package mobius.bcb;

import net.minecraft.core.BlockPos;

/** What a bot knows of its build job: the schematic, where it goes, and the build storage. */
public class BuildState {
    public enum Phase { READY, BUILDING }

    public LitematicReader.Schematic schematic;
    public String schematicFile;
    public BlockPos origin;
    public Phase phase;
    public BlockPos storagePos;
    public int storageRadius;
}
