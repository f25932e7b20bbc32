package unnamed;

public final class PlayerVehicle extends Fighter
{

    public PlayerVehicle(int playerIndex, String label, int facing)
    {
        super(playerIndex, label, facing);
    }

    public final boolean isLocalPlayer(){
    	return true;
    }

    /**
     * input is either an input code from Game.advanceKeyRead (2, 5, 8) or a raw key code (52, 53,
     * 54 and others). Both forms of the same key map to the same action.
     */
    public final void update(int input)
    {
        switch(input)
        {
        case 1:
        	return;

        case 2:
        case 52:
        	// When facing is 1 the two directions swap, so each key moves relative to the
        	// fighter's facing.
        	if(facing == 1){
        		super.update(3);
        		return;
        	}
        	super.update(2);
        	return;

        case 5:
        case 54:
        	if(facing == 1){
        		super.update(2);
        		return;
        	}
        	super.update(3);
        	return;

        case 6:
        	return;

        case 8:
        case 53:
        	super.update(4);
            return;

        case 49:
        	super.update(5);
            return;

        case 51:
        	super.update(5);
            return;

        case 55:
        	super.update(6);
            return;

        case 57:
        	super.update(6);
            return;

        // Any other value, including the release code 0, makes the fighter idle.
        default:
    		super.tickIdle();
    		return;
        }
    }

}
