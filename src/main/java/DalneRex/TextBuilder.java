/*
 * Shows a message one piece at a time across two MessageBox slots. step splits the template
 * fetched for messageId at each "%S" marker and alternates the pieces between the slots, starting
 * with slot 1. Each call advances state by one stage, then renders every slot used so far. A piece
 * waits until its slot sets flag bits 0x10000000 and 0x8000000; five calls later, the next piece
 * goes to the other slot. After the last piece, isComplete turns true and the next step disposes
 * both slots, which must already be set before step or updateSlots runs.
 */
package DalneRex;

final class TextBuilder
{
    /**
     * 0 turns step and updateSlots into no-ops.
     */
    int messageId;
    int state;
    int timer;
    String text;
    String template;
    int pos;
    int slotIndex;
    int digit;
    int extra;
    int flags;
    MessageBox slots[];

    TextBuilder()
    {
        slots = new MessageBox[2];
        new nokia20.Device();
    }

	final void init(int id, int panel, int speed)
	{
	    state = 0;
	    pos = 0;
	    messageId = id;
	    flags = 0;
	}

	final void updateSlots()
	{
		if (this.messageId == 0) {
			return;
		}
		slots[0].update();
		slots[1].update();
	}
	
	final void step()
	{
		if (messageId == 0) {
			return;
		}
		switch (state) {
		case 0:
			template = slots[0].getMessage(messageId);
			pos = 0;
			slotIndex = 1;
			++state;
			break;
		case 1:
			int markerPos;
			if ((markerPos = template.indexOf("%S", pos)) >= 0) {
				text = template.substring(pos, markerPos);
				pos = markerPos + 2;
			} else {
				text = template.substring(pos, template.length());
				// With no marker left, pos becomes -1, which state 2 reads as the last piece.
				pos = markerPos;
			}
			int row;
			int mode;
			if (slotIndex == 0) {
				row = 0;
				mode = 2194;
			} else {
				// digit is a character code, '0' is 48
				row = digit - 48;
				mode = 2090;
			}
			if (slots[slotIndex].text == null) {
				slots[slotIndex].initText(text, 0, row, 0, row, 0, extra,
						48, 0L, mode);
			} else {
				slots[slotIndex].text = text;
				slots[slotIndex].textPos = 0;
				slots[slotIndex].shownPos = 0;
				slots[slotIndex].flags = mode;
			}
			if (slotIndex == 0) {
				flags |= 1;
			} else {
				flags |= 2;
			}
			++state;
			break;
		case 2:
			// The body runs at most once, since both of its paths break.
			while ((slots[slotIndex].flags & 0x10000000) != 0
					&& (slots[this.slotIndex].flags & 0x8000000) != 0) {
				if (pos < 0) {
					++state;
					flags |= 0x10;
					break;
				}
				slotIndex += 1;
				slotIndex &= 1;
				state = 4;
				timer = 5;
				break;
			}
			break;
		case 3:
			template = null;
			text = null;
			for (int n = 0; n < 2; ++n) {
				slots[n].dispose();
			}
			state = 10;
			break;
		case 4:
			--timer;
			if (timer == 0) {
				state = 1;
			}
			break;
		}
		if ((flags & 1) != 0) {
			slots[0].render();
		}
		if ((flags & 2) != 0) {
			slots[1].render();
		}
	}
	
	final boolean isComplete()
	{
		return (flags & 0x10) != 0;
	}
}
