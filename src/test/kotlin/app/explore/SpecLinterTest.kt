/*
 * Checks SpecLinter on two Playwright specs. One keeps every rule and yields nothing. The other
 * breaks six rules, and each is reported with the line it sits on. The expected pairs are listed
 * in line order and compared as a whole list.
 */
package app.explore

import kotlin.test.Test
import kotlin.test.assertEquals

class SpecLinterTest {
    @Test
    fun `a good spec passes and a bad one is told each rule it breaks`() {
        val good = """
            import { test, expect } from '@playwright/test';

            test('adds a client', async ({ page }) => {
              test.setTimeout(60_000);
              await test.step('Open clients', async () => {
                await page.goto('/clients');
              });
              await test.step('See the list', async () => {
                await expect(page.getByRole('heading', { name: 'Clients' })).toBeVisible();
              });
            });
        """.trimIndent()
        assertEquals(emptyList(), SpecLinter.lint(good))

        val bad = """
            import { test, expect } from '@playwright/test';
            import { helper } from './helper';

            test('adds a client', async ({ page }) => {
              await page.goto('http://localhost:3000/clients');
              await test.step('Open the form', async () => {
                await page.click('#new');
                await page.waitForTimeout(500);
              });
            });
        """.trimIndent()
        assertEquals(
            listOf("imports" to 2, "expect" to 4, "absolute-url" to 5, "steps" to 5, "locators" to 7, "no-sleep" to 8),
            SpecLinter.lint(bad).map { it.rule to it.line },
        )
    }
}
