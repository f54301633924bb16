package DalneRex;

final class TextBuilder
{
    int active;
    int state;
    int timer;
    String text;
    String template;
    int pos;
    int index;
    int digit;
    int extra;
    int flags;
    MessageBox slots[];

    TextBuilder()
    {
        slots = new MessageBox[2];
        new nokia20.Device();
    }

	final void init(int text, int panel, int speed)
	{
	    state = 0;
	    pos = 0;
	    active = text;
	    flags = 0;
	}

	final void updateSlots()
	{
		if (this.active == 0) {
			return;
		}
		slots[0].update();
		slots[1].update();
	}
	
	/**
	 * State 0 loads the template, 1 shows the next piece up to %S, 2 waits on the slot, 4 pauses
	 * five steps, 3 frees both slots; state 10 only renders.
	 */
	final void step()
	{
		if (active == 0) {
			return;
		}
		switch (state) {
		case 0:
			template = slots[0].getMessage(active);
			pos = 0;
			index = 1;
			++state;
			break;
		case 1:
			int num;
			if ((num = template.indexOf("%S", pos)) >= 0) {
				text = template.substring(pos, num);
				pos = num + 2;
			} else {
				text = template.substring(pos, template.length());
				// No further %S: pos becomes -1, marking this piece as the last.
				pos = num;
			}
			int row;
			int cursor;
			if (index == 0) {
				row = 0;
				cursor = 2194;
			} else {
				// digit is a character code, '0' is 48
				row = digit - 48;
				cursor = 2090;
			}
			if (slots[index].text == null) {
				slots[index].initText(text, 0, row, 0, row, 0, extra,
						48, 0L, cursor);
			} else {
				slots[index].text = text;
				slots[index].textPos = 0;
				slots[index].shownPos = 0;
				slots[index].flags = cursor;
			}
			if (index == 0) {
				flags |= 1;
			} else {
				flags |= 2;
			}
			++state;
			break;
		case 2:
			while ((slots[index].flags & 0x10000000) != 0
					&& (slots[this.index].flags & 0x8000000) != 0) {
				// After the last piece, state 3 runs and bit 0x10 reports completion to
				// isComplete().
				if (pos < 0) {
					++state;
					flags |= 0x10;
					break;
				}
				// Alternates between slot 1, used first, and slot 0.
				index += 1;
				index &= 1;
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
