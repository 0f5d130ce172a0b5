/*
 * Evaluates logic expressions over din (input) and rout (output) bit masks, checks which bits they
 * use, and checks that anything it cannot reduce gives 0.
 */
package com.dallelor.logic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogicTest {

	private static int evaluate(String logic, long inputs, long outputs) {
		return new Logic(logic, "action").evaluate(inputs, outputs);
	}

	@Test
	void findsTheUsedInputsAndOutputs() {
		Logic logic = new Logic("(din3 and rout2) or (DIN1 xor rout4)", "action");
		// din1 and din3 set bits 0 and 2, giving 0b101; rout2 and rout4 set bits 1 and 3, giving
		// 0b1010. Case does not matter.
		assertEquals(0b101, logic.getInputsUsedMask());
		assertEquals(0b1010, logic.getOutputsUsedMask());
	}

	@Test
	void evaluatesTheOperatorsLeftToRightWithParentheses() {
		assertEquals(1, evaluate("din1 and not din2", 0b01, 0));
		assertEquals(0, evaluate("din1 and not din2", 0b11, 0));
		assertEquals(0, evaluate("din1 xor rout1", 1, 1));
		assertEquals(1, evaluate("din1 XOR rout1", 1, 0));
		// There is no precedence: (din1 or din2) and din3 = (1 or 0) and 0 = 0. The parentheses at
		// 861 give 1 instead.
		assertEquals(0, evaluate("din1 or din2 and din3", 0b001, 0));
		assertEquals(1, evaluate("din1 or (din2 and din3)", 0b001, 0));
		assertEquals(1, evaluate("not (din1 and din2)", 0b01, 0));
		assertEquals(1, evaluate("((din1 or rout1)) and din2", 0b10, 1));
	}

	@Test
	void givesZeroForWhatItCannotReduce() {
		// An unknown name or an unbalanced parenthesis gives 0, even though din1 alone is true.
		assertEquals(0, evaluate("din1 or lamp", 1, 0));
		assertEquals(0, evaluate("din1 or din2)", 1, 0));
	}
}
